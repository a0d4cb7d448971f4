/*
 * MIDlet entry point: builds and shows one MainCanvas, runs it on start, flags it stopped on pause
 * or exit, and on exit with nonzero mode writes three record stores from canvas arrays.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
  public MainCanvas canvas= null;
  public static Random random= new Random();
  public static Main instance= null;
  public Main(){
    System.gc();
    instance= this;
    if(canvas== null){
      canvas= new MainCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }
  protected void startApp(){
    canvas.run();
  }
  protected void pauseApp(){
    canvas.stopped= true;
  }
  public void destroyApp(boolean unconditional){
    canvas.stopped= true;
    // Save state only when there is something to save
    if(canvas.mode!= 0){
      // Write failures are swallowed, so exit still clears the canvas.
      try{
        // The saved length is mapOffsets[64], not the full objectData array.
        canvas.writeRecord("MB1ObjInfo", canvas.objectData, canvas.mapOffsets[64]);
        canvas.writeRecord("MB1UserInfo", canvas.saveData, 97);
        canvas.writeRecord("MB1GameInfo", canvas.settings, 2);
      }catch(Exception f){}
    }
    canvas= null;
  }
}
