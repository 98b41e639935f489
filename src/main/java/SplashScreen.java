/*
 * Runs the start-up screens on the worker thread before the game exists: an optional language
 * menu, two splash images, a question whose answer sets the sound setting, then a loading bar.
 * runLoop polls Input.pressedKeys, advances through these states and asks the shared canvas to
 * render every 50 ms. paint draws whichever state is active and counts the frames that end each
 * splash hold, so the hold loops in runLoop only finish when paint clears splashHold. The loop
 * ends when releaseImages clears the static running flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
   private static int frameCount = 0;
   private static boolean running = true;
   private boolean promptMode = false;
   private boolean showSplash = false;
   private boolean showLanguageMenu = true;
   protected boolean showLoadingBar = false;
   private int splashIndex = 0;
   protected static Image[] splashImages = new Image[2];
   private int direction = -1;
   private boolean splashHold = false;
   private int holdFrames = 0;
   private static int frameDelay = 50;
   /**
    * Upper bound for the loading bar: the total entry count of four ResourceLoader layout tables,
    * compared against Aeronauts.loadProgress.
    */
   private int loadingTotal = ResourceLoader.layoutTable[0].length
         + ResourceLoader.layoutTable[ResourceLoader.resourceIngame].length
         + ResourceLoader.layoutTable[ResourceLoader.resourceRacer3].length
         + ResourceLoader.layoutTable[ResourceLoader.resourceRacer2].length
         ;
   
   public SplashScreen() {
      int languageCount = 0;
      
      try {
         ResourceLoader.loadLanguageNames("lang.txt");
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      
      // A language counts as available when its file can be preloaded; a failure is only printed.
      boolean[] available = new boolean[GameCanvas2.languageCodes.length];
      
      for (int i = 0; i < GameCanvas2.languageCodes.length; i++) {
         try {
            String languageFile = "lan__" + GameCanvas2.languageCodes[i] + ".txt";
            ResourceLoader.preloadResource(languageFile);
            languageCount++;
            available[i] = true;
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      
      int index = 0;
      GameCanvas2.languageIds = new int[languageCount];
      
      // Compacts the available indexes. With three codes and the second missing, languageIds
      // becomes {0, 2}.
      for (int i = 0; i < available.length; i++) {
         if (available[i]) {
            GameCanvas2.languageIds[index] = i;
            index++;
         }
      }
      
      ResourceLoader.loadUrls();
      ResourceLoader.loadLayer(ResourceLoader.resourceMenuIcons);
      GameCanvas2.menuArrow = ResourceLoader.getBlock(ResourceLoader.blockMenuArrow);
      GameCanvas2.groundTile = ResourceLoader.getBlock(ResourceLoader.blockGroundTile);
      GameCanvas2.selectorArrow = ResourceLoader.getBlock(ResourceLoader.blockSelectorArrow);
      GameCanvas2.lockIcon = ResourceLoader.getBlock(ResourceLoader.blockLockIcon);
      
      try {
         for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = Image.createImage("/res/splash" + (i + 1) + ".png");
         }
      } catch (Exception ex) {
         Aeronauts.showError(ex.getMessage());
      }
      
      // The menu is skipped when fewer than two languages exist or one was already confirmed, and
      // the splash images then show first.
      if (GameCanvas2.languageIds.length < 2 || SettingsStore.getInt("selected") == 1) {
         this.showLanguageMenu = false;
         this.showSplash = true;
      }
   }
   
   public final void runLoop() {
      while (running) {
         if (this.promptMode) {
            // Either answer stores the sound setting, switches to the loading bar and calls
            // releaseImages, which ends this loop after the current pass.
            if (Input.pressedKeys[1]) {
               SettingsStore.putInt("sound", 1);
               // saveKey only rewrites records already in the store; "sound" is seeded on first
               // run by Aeronauts.
               SettingsStore.saveKey("sound");
               this.promptMode = false;
               this.showLoadingBar = true;
               Input.resetPressedKeys();
               releaseImages();
            }

            if (Input.pressedKeys[2]) {
               SettingsStore.putInt("sound", 0);
               SettingsStore.saveKey("sound");
               this.promptMode = false;
               this.showLoadingBar = true;
               Input.resetPressedKeys();
               releaseImages();
            }
         }
         
         if (this.showLanguageMenu) {
            if (Input.pressedKeys[4]) {
               // Wraps forward: with three languages, index 2 becomes 0. languageIndex indexes
               // languageIds, and the stored "lang" is the languageCodes index it maps to.
               GameCanvas2.languageIndex = (short)(++GameCanvas2.languageIndex % GameCanvas2.languageIds.length);
               SettingsStore.putInt("lang", GameCanvas2.languageIds[GameCanvas2.languageIndex]);
               GameCanvas2.loadLanguage();
            }
            
            if (Input.pressedKeys[3]) {
               --GameCanvas2.languageIndex;
               
               if (GameCanvas2.languageIndex < 0) {
                  GameCanvas2.languageIndex = (short)(GameCanvas2.languageIds.length - 1);
               }
               
               // The new language is kept in memory only. It is written to the store when the
               // choice is confirmed below.
               SettingsStore.putInt("lang", GameCanvas2.languageIds[GameCanvas2.languageIndex]);
               GameCanvas2.loadLanguage();
            }
            
            if (Input.pressedKeys[1]) {
               SettingsStore.putInt("selected", 1);
               SettingsStore.saveKey("selected");
               SettingsStore.saveKey("lang");
               this.showLanguageMenu = false;
               this.showSplash = true;
            }
         }
         
         // Key presses are cleared on every pass, so each press is acted on at most once.
         Input.resetPressedKeys();
         GameCanvas2.textScrollIndex = 0;
         
         if (this.showSplash) {
            Aeronauts.canvas.render();
            
            try {
               // Each hold loop renders until paint clears splashHold after 14 held frames, about
               // 700 ms at 50 ms per frame. Each image is shown for two holds.
               for (this.splashHold = true; this.splashHold; Aeronauts.canvas.render()) {
                  Thread.sleep(frameDelay);
               }
               
               Thread.sleep(frameDelay);
               
               for (this.splashHold = true; this.splashHold; Aeronauts.canvas.render()) {
                  Thread.sleep(frameDelay);
               }
            } catch (Exception ex) {}
            
            // After the last image, the sound question replaces the splash.
            if (this.splashIndex < splashImages.length - 1) {
               this.splashIndex++;
            } else if (this.splashIndex == splashImages.length - 1) {
               this.showSplash = false;
               this.promptMode = true;
            }
         }
         
         try {
            Thread.sleep(frameDelay);
            Aeronauts.canvas.render();
         } catch (Exception ex2) {
            Aeronauts.showError("Error in LoadScreen: " + ex2.getMessage());
         }
      }
   }
   
   public final void paint(Graphics gfx) {
	 try {
	         if (promptMode) {
	            // The question is drawn twice, first in black one pixel right and down, then in
	            // the light colour on top, which gives it a shadow.
	            gfx.setColor(3221784);
	            gfx.fillRect(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
	            gfx.setFont(Aeronauts.boldSmallFont);
	            gfx.setColor(0);
	            gfx.drawString(ResourceLoader.languageStrings[35] + "?", 
	                           1 + Aeronauts.screenWidth / 2 - Aeronauts.boldSmallFont.stringWidth(ResourceLoader.languageStrings[35] + "?") / 2, 
	                           1 + Aeronauts.screenHeight / 2 - Aeronauts.boldSmallFont.getHeight() / 2, 
	                           0);
	            gfx.setColor(15457970);
	            gfx.drawString(ResourceLoader.languageStrings[35] + "?", 
	                           Aeronauts.screenWidth / 2 - Aeronauts.boldSmallFont.stringWidth(ResourceLoader.languageStrings[35] + "?") / 2, 
	                           Aeronauts.screenHeight / 2 - Aeronauts.boldSmallFont.getHeight() / 2, 
	                           0);
	            GameCanvas2.drawSoftKeys(gfx, GameCanvas2.backFrame, 0);
	            GameCanvas2.drawSoftKeys(gfx, GameCanvas2.nextFrame, GameCanvas2.rightAlign);
	         }
	
	         if (showSplash) {
	            gfx.setColor(3221784);
	            gfx.fillRect(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
	            gfx.setColor(GameCanvas2.panelColor);
	            // The rounded panel extends 3 pixels beyond the image on every side, hence the -3
	            // offset and the +6 size.
	            GameCanvas2.fillRoundRect(gfx, 
	                           (Aeronauts.screenWidth - splashImages[splashIndex].getWidth()) / 2 - 3, 
	                           (Aeronauts.screenHeight - splashImages[splashIndex].getHeight()) / 2 - 3, 
	                           splashImages[splashIndex].getWidth() + 6, 
	                           splashImages[splashIndex].getHeight() + 6);
	            gfx.setColor(15457970);
	            GameCanvas2.drawRoundRect(gfx, 
	                           (Aeronauts.screenWidth - splashImages[splashIndex].getWidth()) / 2 - 3, 
	                           (Aeronauts.screenHeight - splashImages[splashIndex].getHeight()) / 2 - 3, 
	                           splashImages[splashIndex].getWidth() + 6, 
	                           splashImages[splashIndex].getHeight() + 6);
	            // Anchor 20 is TOP|LEFT, so these coordinates are the image's top-left corner,
	            // which centres it on screen.
	            gfx.drawImage(splashImages[splashIndex], 
	                           (Aeronauts.screenWidth - splashImages[splashIndex].getWidth()) / 2, 
	                           (Aeronauts.screenHeight - splashImages[splashIndex].getHeight()) / 2, 20);
	
	            if (splashHold) {
	               holdFrames++;
	               if (holdFrames > 13) {
	                  holdFrames = 0;
	                  splashHold = false;
	                  direction = -direction;
	               }
	            }
	
	            // Returning here means the loading bar and language menu are never drawn over a
	            // splash image.
	            return;
	         }
	
	         if (showLoadingBar) {
	            gfx.setColor(3221784);
	            gfx.fillRect(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
	            // The bar is screenWidth - 70 wide and centred. On a 176-pixel screen it runs from
	            // x 35 to 141, with its top 30 pixels above the bottom.
	            GameCanvas2.drawBarOutline(gfx, 
	                           Aeronauts.screenWidth / 2 - (Aeronauts.screenWidth - 70) / 2, 
	                           Aeronauts.screenHeight - 30, 
	                           Aeronauts.screenWidth - 70, 6, Aeronauts.loadProgress, loadingTotal, 
	                           15457970, GameCanvas2.backgroundColor);
	         }
	
	         if (showLanguageMenu) {
	            gfx.setColor(3221784);
	            gfx.fillRect(0, 0, Aeronauts.screenWidth, Aeronauts.screenHeight);
	            gfx.setColor(15457970);
	            gfx.setFont(Aeronauts.boldSmallFont);
            
	            String langName = GameCanvas2.languageNames[GameCanvas2.languageIndex];
	            int fontHeight = gfx.getFont().getHeight();
	            gfx.setColor(15457970);
	            GameCanvas2.drawCenteredText(gfx, langName, 
	                           (Aeronauts.screenHeight >> 1) + Aeronauts.boldSmallFont.getHeight(), 
	                           Aeronauts.screenWidth - 60);
	            GameCanvas2.selectorArrow.frame = 0;
	            // The left arrow uses frame 0 and the right arrow frame 1. They sit 20 pixels in
	            // from each edge and shift in opposite directions by the same arrowBobTable entry.
	            // Their vertical centre is half a font height below the y given for the name.
	            GameCanvas2.selectorArrow.setPosition(
	                           20 + GameCanvas2.arrowBobTable[frameCount % GameCanvas2.arrowBobTable.length], 
	                           (Aeronauts.screenHeight >> 1) + fontHeight + (fontHeight >> 1) - (GameCanvas2.selectorArrow.height >> 1));
	            GameCanvas2.selectorArrow.paint(gfx);
	            GameCanvas2.selectorArrow.frame = 1;
	            GameCanvas2.selectorArrow.setPosition(
	                           Aeronauts.screenWidth - 20 - GameCanvas2.selectorArrow.width - GameCanvas2.arrowBobTable[frameCount % GameCanvas2.arrowBobTable.length], 
	                           (Aeronauts.screenHeight >> 1) + fontHeight + (fontHeight >> 1) - (GameCanvas2.selectorArrow.height >> 1));
	            GameCanvas2.selectorArrow.paint(gfx);
	            GameCanvas2.drawSoftKeys(gfx, GameCanvas2.backFrame, 0);
	            // frameCount only advances while the menu is painted, and it steps the bob
	            // animation.
	            frameCount++;
	         }
	         
	     } catch (Exception ex) {
	         ex.printStackTrace();
	     }
   }
   
   /**
    * Static so Aeronauts can call it after the game state is built; clearing running also stops
    * runLoop.
    */
   protected static void releaseImages() {
      for (int i = 0; i < splashImages.length; i++) {
         splashImages[i] = null;
      }
      
      running = false;
      System.gc();
   }
}
