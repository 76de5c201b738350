/*
 * Creates the game canvas, two screen commands and the display when constructed, then shows the
 * canvas whenever the platform calls startApp; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SabrinaMIDlet extends MIDlet {

	private MainCanvas canvas;
	Display display;
	boolean running = true;
	
	public Command menuCommand;
	public Command pauseCommand;

	public SabrinaMIDlet()
	{

		 canvas = new MainCanvas(this);
		
		menuCommand = new Command("Menu", Command.SCREEN, 1);
		pauseCommand = new Command("Pause", Command.SCREEN, 1);
		

		
		display = Display.getDisplay(this);

			
	}
			

	
	public void startApp(){

      
		display.setCurrent(canvas);
      
	}

	public void pauseApp(){

	}

	public void onResume(){

	}

	public void destroyApp(boolean unconditional){

	}
}
