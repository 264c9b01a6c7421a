/*
 * Checks every plain int id listed in aapt's R.txt against the constant of the same type and name
 * in the compiled R classes.
 */
package vdi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The resources that aapt compiled carry the ids that R.java gives them. */
public class ResourceIdsTest {

    @Test
    public void aaptIdsAgreeWithRJava() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("aapt.rtxt")));
        // Requiring over 200 lines stops an empty or truncated file from passing with nothing
        // checked. The equals test skips int[] lines, and Integer.decode reads the 0x hex ids.
        assertTrue(lines.size() > 200);
        for (String line : lines) {
            String[] parts = line.split(" ");
            if (parts[0].equals("int")) {
                int expected = Class.forName("vdi.app.R$" + parts[1]).getField(parts[2]).getInt(null);
                assertEquals(line, expected, Integer.decode(parts[3]).intValue());
            }
        }
    }
}
