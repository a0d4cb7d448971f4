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
        // Each store holds a single record, written over in place, so a write that fails leaves
        // the last save whole.
        RecordStore books= RecordStore.openRecordStore("MB1ObjInfo", true);
        // Only the first mapOffsets[64] bytes of objectData are written.
        if(books.getNumRecords()== 0) books.addRecord(canvas.objectData, 0, canvas.mapOffsets[64]);
        else books.setRecord(books.enumerateRecords(null, null, true).nextRecordId(), canvas.objectData, 0, canvas.mapOffsets[64]);
        books.closeRecordStore();
        books= RecordStore.openRecordStore("MB1UserInfo", true);
        // User data is a fixed 97 bytes, and settings a fixed 2 bytes.
        if(books.getNumRecords()== 0) books.addRecord(canvas.saveData, 0, 97);
        else books.setRecord(books.enumerateRecords(null, null, true).nextRecordId(), canvas.saveData, 0, 97);
        books.closeRecordStore();
        books= RecordStore.openRecordStore("MB1GameInfo", true);
        if(books.getNumRecords()== 0) books.addRecord(canvas.settings, 0, 2);
        else books.setRecord(books.enumerateRecords(null, null, true).nextRecordId(), canvas.settings, 0, 2);
        books.closeRecordStore();
      }catch(Exception f){}
    }
    canvas= null;
  }
}
