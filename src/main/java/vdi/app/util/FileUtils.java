/*
 * Copies a file in 10 KB chunks and computes a file's MD5 hash as a hex string.
 */
package vdi.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
	public static final String TAG = FileUtils.class.getSimpleName();
	
	public static boolean copyFile(File src, File target) throws IOException
	{
		boolean copied = false;
		target.mkdirs();
		if(src.isFile())
		{
			// Copies only when src is a regular file and any existing target was deleted;
			// otherwise returns false without writing.
			if( !target.exists() || target.delete() )
			{
				FileInputStream fis = new FileInputStream(src);
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(target);
					byte[] buffer = new byte[1024*10];
					for(int b = fis.read(buffer); b != -1; b = fis.read(buffer))
					{
						fos.write( buffer, 0, b );
					}
					fos.flush();
				}
				finally
				{
					// Closing in finally releases both streams even if a read or write throws.
					fis.close();
					if(fos != null)
						fos.close();
				}
				copied = true;
			}
		}
		return copied;
	}
	
	
	public static String md5( File file ) throws NoSuchAlgorithmException, FileNotFoundException {
    	try { 
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		InputStream is = new FileInputStream(file);
    		DigestInputStream dis = new DigestInputStream( is, md );
    		byte[] buffer = new byte[1024*10];
    		// Reading to the end feeds every byte through the digest; the data itself is
    		// discarded.
    		while( dis.read(buffer) != -1 ) {}
    		dis.close();
    		// Signum 1 keeps the value positive, and %032x zero-pads to 32 lowercase hex digits.
    		return String.format("%032x", new java.math.BigInteger(1, md.digest()));
    	} catch(FileNotFoundException e) {
    		throw e;
    	} catch(IOException e) {}
    	
		// Reached when an IOException other than FileNotFoundException occurs.
		return "";
    }
}
