/*
 * Callbacks for when the whole app moves to the foreground or background.
 */
package com.brarevia.tdcheck;

public interface ApplicationLifecycleEventListener {

    void onAppWentToForeground();
	
    void onAppWentToBackground();
    
}
