/*
 * Runs the game as a MIDlet. The constructor loads or seeds the stored settings. startApp starts a
 * worker thread the first time and resumes sound and input after that. run shows the input canvas,
 * drives the splash screen until it finishes, builds the game state and runs it until it returns.
 * Shared game objects sit in static fields so other classes can reach them directly, and the key
 * arrays let input code test a key code with contains.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Aeronauts extends MIDlet implements Runnable {
   private static int leftSoftKey = -6; 
   private static int rightSoftKey = -7; 
   private static int leftSoftKeyAlt = -6;
   private static int rightSoftKeyAlt = -7;
   private static int leftSoftKeyAlt2 = -6;
   private static int rightSoftKeyAlt2 = -7; 
   final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   final static Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   final static Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   protected static int screenWidth = 176;
   protected static int screenHeight = 208;
   protected static GameLoop gameLoop;
   protected static GameCanvas2 gameState;
   protected static SplashScreen loadScreen;
   protected static Input canvas;
   /**
    * Each array mixes the character code of a digit key (52 is '4') with other key codes, and
    * contains checks membership by linear scan.
    */
   public static int[] keysSteerLeft = { 52, -3 };
   public static int[] keysSteerRight = { 54, -4 };
   /**
    * The soft-key fields are copied into these arrays when the class is initialised, so changing
    * those fields later leaves the arrays unchanged.
    */
   public static int[] keysFire = { 53, -5, leftSoftKey, leftSoftKeyAlt, leftSoftKeyAlt2 };
   public static int[] keysMoveRight = { 56, -2 };
   public static int[] keysAccelerate = { 50, -1 };
   public static int[] keysLeft = { 52, 2, -3 };
   public static int[] keysRight = {54, 5, -4};
   public static int[] keysUp = {50, 1, -1};
   public static int[] keysDown = {56, 6, -2};
   public static int[] keysHash = {0x23};
   public static int[] keysStar = {0x2A};
   public static int[] keysSelect = { leftSoftKey, leftSoftKeyAlt, leftSoftKeyAlt2, 53, -5 };
   public static int[] keysFive = { 53 };
   public static int[] keysBack = { rightSoftKey, rightSoftKeyAlt, rightSoftKeyAlt2 };
   public static int loadProgress = 0;
   public static Random random = new Random();
   public static boolean contains(int keyCode, int[] keys) { for (int i = 0; i < keys.length; i++) {
       if (keys[i] == keyCode) {
         return true;
      }
     } 
    return false;
   }
 
   protected void destroyApp(boolean unconditional)
   {
     Display.getDisplay(this).setCurrent(null);
     notifyDestroyed();
   }
 
   protected void pauseApp()
   {
     // Only a started game is paused. Clearing initialized makes SoundPlayer.play refuse to start
     // sounds until startApp sets it again.
     if (gameState != null) {
       GameCanvas2.pauseGame();
       SoundPlayer.reset();
       GameCanvas2.initialized = false;
     }
     notifyPaused();
   }
 
   public Aeronauts() {
     try { ResourceLoader.midlet = this;
 
       // On first run the store is missing, so defaults are written and saved at once. Later
       // saveKey calls only rewrite records that already exist, so these keys have to be saved
       // here.
       if (!SettingsStore.load()) {
         SettingsStore.putInt("sound", 1);
         SettingsStore.putInt("vibra", 1);
         SettingsStore.putInt("lang", 0);
         SettingsStore.putInt("selected", 0);
         // A 21-byte array of zeros, stored raw rather than through putInt.
         SettingsStore.putBytes("sgv", new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
         SettingsStore.putInt("sgac", 0);
         SettingsStore.putInt("sgc", 0);
         SettingsStore.putInt("sg", -1);
         SettingsStore.putInt("ul", 0);
         SettingsStore.save();
       } 
 
       gameLoop = new GameLoop(); }
     catch (Exception exception)
     { exception.printStackTrace();
       showError(exception.getMessage()); }
 
     System.gc();
   }
   
   public static void showError(String msg) {
	   Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
	   Display.getDisplay(ResourceLoader.midlet).setCurrent(alert);
	   // Blocks the calling thread for five seconds so the alert stays up before the caller
	   // continues.
	   try {
	      Thread.sleep(5000L);
	   } catch (Exception ex) {
		   ex.printStackTrace();
	   }
   }
 
   protected void startApp()
   {
     try {
       // Both references are null only before the worker thread has built its first screen, so a
       // startApp call after a pause takes the resume branch.
       if (loadScreen == null && gameState == null) {
         Thread thread = new Thread(this);
         thread.start();
       } else {
         GameCanvas2.initialized = true;
         Input.resetKeyStates();
         SoundPlayer.resume();
       } 
     } catch (Exception exception) {
       exception.printStackTrace();
       showError(exception.getMessage());
     } 
   }
 
   public void run() {
     try {
       canvas = new Input();
       System.gc();
       Display.getDisplay(this).setCurrent(canvas);
 
       try {
         // The canvas stays on screen for a second before its size is read.
         Thread.sleep(1000L);
         canvas.updateScreenSize();
       } catch (Exception exception) {
         exception.printStackTrace();
       } 
        
       loadScreen = new SplashScreen();
 
       // The stored "lang" value is used directly as an index into languageCodes to pick the file
       // name.
       ResourceLoader.loadLanguageFile("lan__" + GameCanvas2.languageCodes[SettingsStore.getInt("lang")] + ".txt");
       
       GameCanvas2.languageIndex = (short)SettingsStore.getInt("lang");
       
       // Blocks until SplashScreen.releaseImages clears its running flag, which happens once the
       // sound question is answered.
       loadScreen.runLoop();
       loadScreen.showLoadingBar = true;
       gameState = new GameCanvas2();
       
       SplashScreen.releaseImages();
       loadScreen = null;
 
       // Runs the game on this thread. When it returns, or when any step above throws, the MIDlet
       // destroys itself.
       gameState.run();
     } catch (Exception exception) {
       exception.printStackTrace();
       showError(exception.getMessage());
     } 
     ResourceLoader.midlet.destroyApp(true);
   }
}
