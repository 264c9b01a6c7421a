/*
 * Callback receiving a numeric id and any arguments, returning any object.
 */
package vdi.app.task;

public interface GenericCallback {
	Object onComplete(Long id, Object... params);
}
