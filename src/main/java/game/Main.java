package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet{
  public MainCanvas canvas= null;
  public static Random random= new Random();
  public static Main instance= null;
  public Main(){
    System.gc();
    // Exposes the running MIDlet through a static reference.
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
    canvas.running= true;
  }
  public void destroyApp(boolean unconditional){
    canvas.running= true;
    // Save state only when there is something to save
    if(canvas.mode!= 0){
      try{
        try{
          // Deleting first makes each store hold a single record on the next open; failures, such
          // as a store not existing yet, are ignored.
          RecordStore.deleteRecordStore("MB1ObjInfo");
          RecordStore.deleteRecordStore("MB1UserInfo");
          RecordStore.deleteRecordStore("MB1GameInfo");
        }catch(Exception f){}
        RecordStore books= RecordStore.openRecordStore("MB1ObjInfo", true);
        // Only the first mapOffsets[64] bytes of objectData are written.
        books.addRecord(canvas.objectData, 0, canvas.mapOffsets[64]);
        books.closeRecordStore();
        books= RecordStore.openRecordStore("MB1UserInfo", true);
        // User data is a fixed 97 bytes, and settings a fixed 2 bytes.
        books.addRecord(canvas.saveData, 0, 97);
        books.closeRecordStore();
        books= RecordStore.openRecordStore("MB1GameInfo", true);
        books.addRecord(canvas.settings, 0, 2);
        books.closeRecordStore();
      }catch(Exception f){}
    }
    canvas= null;
  }
}
