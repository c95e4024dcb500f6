/*
 * Shows a black full-screen lock canvas that opens the main menu only after '*' and then '3'.
 * Pressing '*' moves to stage 1 and queues run, which waits 3000 ms and returns to stage 0, so '3'
 * must follow within that time.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class IdleScreen extends Canvas implements Runnable{
	public static IdleScreen instance=new IdleScreen();
	
	private final Display display=MainController.display;
	
	private int stage;
	/**
	 * Set while a timeout task is queued, so keyPressed does not queue another.
	 */
	private static Runnable pendingTimer;
	
	public IdleScreen(){
		super();
		this.setFullScreenMode(true);		
		this.repaint();
	}
	
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.setColor(0xFFFFFF);
		if(stage==0)
			g.drawChar('*', getWidth()>>1, getHeight()>>1, Graphics.BOTTOM|Graphics.HCENTER);
		else if(stage==1)
			g.drawChar('3', getWidth()>>1, getHeight()>>1, Graphics.BOTTOM|Graphics.HCENTER);
	}

	public final void hideNotify() {
		display.flashBacklight(Integer.MAX_VALUE);
	}

	public final void keyPressed(int keyCode) {
		if(stage==0){
			if((char)keyCode=='*'){
				stage=1;
				display.flashBacklight(0x0BB8);
				if(pendingTimer==null){
					MainController.queueTask(this);
					pendingTimer=this;
				}
			} else {
				display.flashBacklight(0x0BB8);
			}
		}else
		if( stage==1){
			if((char)keyCode=='3'){
				display.flashBacklight(Integer.MAX_VALUE);
				display.setCurrent(MainController.instance.getMainMenu());	
			};
			// Any key in stage 1, right or wrong, returns to stage 0, so a wrong key means
			// starting again with '*'.
			reset();
		}
		this.repaint();
	}


	public final void run() {
		try {
			Thread.sleep(0x0BB8);
		} catch (InterruptedException E) {
			;
		}
		reset();
	}
	/**
	 * Reset idle screen state for the *3
	 *
	 */
	private void reset(){
		stage=0;
		pendingTimer=null;
	}

	public final void showNotify() {
		
	}

}
