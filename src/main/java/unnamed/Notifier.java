/*
 * Tells the user about incoming messages with one reusable alert, a sound and a vibration pattern.
 * Each run counts one more unread message, rewrites the alert text, and uses the current screen to
 * decide whether to show the alert and which screen to come back to. It then plays the sound and
 * vibrates. Ok opens message list 0 and Back returns to the remembered screen; both clear the
 * count through reset.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Notifier extends Alert
implements CommandListener, Runnable{
    private static final Command okCommand=new Command("Ok", Command.OK,0);
    private static final Command backCommand=new Command("Back", Command.BACK,0);
    
	/**
	 * Screen that Back returns to; remembered on the first notification, cleared by reset or while
	 * minimized.
	 */
	public static Displayable pendingScreen=null;
	public static final Notifier instance=new Notifier();
	public static Player player;
	public static VolumeControl volume;
	
    public int unreadCount=0;
	public static boolean alertShowing=false;
	/**
	 * True while vibratePattern runs, so a notification arriving meanwhile skips vibrating.
	 */
	private static boolean playing=false;
	
	public static void stopSound(){
		if(player!=null){		
			player.close();
			player=null;
		}
	}	
	
	private Notifier(){
		super("Info");
		this.setCommandListener(this);
        this.setTimeout(Alert.FOREVER);
		addCommand(okCommand);
		addCommand(backCommand);
	}
	/**
	 * Notifies with the current fields.
	 *
	 */
	public static void showNow() {
		// Runs on the caller's thread, so the caller is also held for the whole vibration pattern.
		instance.run();
	}
	public final void commandAction(Command c, Displayable s){
		alertShowing=false;
		
		if(c==backCommand){
			if(MainController.minimized)
				MainController.showAlertOver(null, null);
			else
				MainController.showAlertOver(null, pendingScreen);
		}else
		if(c==okCommand){
			MainController.showAlertOver(null, MainController.getMessageList(0));
			MainController.minimized=false;
		}
		reset();
	}
	public static void reset(){
		pendingScreen=null;
		instance.unreadCount=0;
	}
	
	private void updateText(){
		this.setString(unreadCount+" new message(s). Open inbox?");
	}
	public final void run() {
	    // Counts build up until reset: two runs without Ok or Back give '2 new message(s). Open
	    // inbox?'.
	    unreadCount++;
        updateText();
		Displayable activeScreen=MainController.getCurrentScreen();
		
		activeScreen.isShown();
		MainController.showAlertOver(null, MainController.getCurrentScreen());
		activeScreen=MainController.getCurrentScreen();
		
		// With message list 0 already on screen, the Notifier alert is not displayed and no return
		// screen is remembered.
		if(activeScreen==MainController.getMessageList(0)){
			MainController.showAlertOver(null, activeScreen);
		}else{
			if(MainController.minimized)
				pendingScreen=null;
			else
			if(pendingScreen==null){
				pendingScreen=MainController.getCurrentScreen();
				// An Alert is not kept as the return screen; the main menu is used instead.
				if(pendingScreen instanceof Alert){
					pendingScreen=MainController.instance.getMainMenu();
				}
			};
			if(!activeScreen.isShown())
				MainController.showAlertOver(null, activeScreen);
			
			if( activeScreen instanceof Alert)
				MainController.showAlertOver(this, MainController.instance.getMainMenu());
			else
				MainController.showAlertOver(null, this);
			alertShowing=true;
		}
		
		// Play sound
		playSound();


		
		if(Settings.vibrationEnabled){
			if(!playing)
				vibratePattern();
		}
	}
	
	
	public static void playSound() {
		
		if(Settings.soundEnabled){
			// The player is built once and reused; stopSound clears it so the next call builds a
			// new one from the current settings. Failures while building are ignored, and player
			// may stay null, giving no sound.
			if(player==null){
				try{
					InputStream typicalSound;
					
						if(Settings.standardSignal){
							typicalSound=AppUtil.resourceClass.getResourceAsStream("/msg.mp3");
							player=Manager.createPlayer(typicalSound, "audio/mp3");
						}else
							player=Manager.createPlayer(Settings.signalFile);
						
						player.realize();
						volume = (VolumeControl)player.getControl("VolumeControl");

				}catch(Exception E){
					;
				}
			}
			try{
				if(volume!=null){
					        		volume.setLevel(Settings.volume);
				}
				if(player!=null)
					if(player.getState()!=Player.STARTED)
						player.start();
			}catch(Throwable E){
				;
			}
		}
	}
	
	public static void vibratePattern(){
		playing=true;

		int[] notePattern={320, 1, 0};
		
		// Length of one beat in milliseconds.
		int onLength=6000*Settings.vibrationLength/notePattern[0];
		
		// With vibrationLength 16, onLength is 6000*16/320 = 300 ms; each repeat vibrates 300 ms,
		// pauses 300 ms, calls vibrate(0), then pauses 300 ms again, all on this thread.
		for(int repeats=0; repeats<Settings.vibrationRepeats; repeats++){
			for(int note=1; note<notePattern.length; note++){
				int beatLength=0;
				if(notePattern[note]>0)
					beatLength=onLength/notePattern[note];
				
				vibrateFor(beatLength);
				pause(onLength);
			}
		}
		playing=false;
	}

	private static final void vibrateFor(int millis) {
		MainController.display.vibrate(millis);
	}
	
	private static final void pause(int millis){
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			;
		}		
	}
	/**
	 * Displays the constructed Alert on the screen.
	 *
	 */
	public static void showAlert() {
		showNow();
	}
}
