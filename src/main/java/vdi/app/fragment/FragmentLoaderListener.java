/*
 * DosageFragment calls onFragmentLoaded, passing itself, after its background load finishes.
 */
package vdi.app.fragment;

import android.app.Fragment;

public interface FragmentLoaderListener {

	public void onFragmentLoaded(Fragment fragment);
	
}
