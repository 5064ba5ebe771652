/**
 * Lifecycle and input callbacks a screen implements: enter, exit, pause, resume, key down and key
 * up, update, and paint.
 */
public abstract class Screen
{

    public abstract void onEnter();
	
    public abstract void onExit();

    public abstract void onPause();
    
	public abstract void onResume();
	
	public abstract void onKeyDown(int key);
	
	public abstract void onKeyUp(int key);
	
    public abstract void update();
    
	public abstract void paint();

}
