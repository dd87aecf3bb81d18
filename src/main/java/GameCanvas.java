/*
 * Shows a set of level pictures loaded from resources. After splash and title screens it builds a
 * grid of scaled-down thumbnails, lets the user pick one, and then views it with stepped
 * magnification, scrolling, an icon bar and animated transitions between pictures. keyPressed and
 * keyReleased run on the UI event thread and only store a key code. The thread started by
 * startGame runs run, which loads assets, then polls that code and drives updateFrame, handleInput
 * and the zoom, scroll, menu and level-change methods. Those methods set shared fields and pace
 * their animations with blocking repaintAndDelay calls, and paint reads the fields to choose what
 * to draw.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable lets startGame run run on gameThread; the key constants tested in keyPressed come from
 * BaseCanvas.
 */
public class GameCanvas extends BaseCanvas implements Runnable 
{
	private Random random = new Random();

    /**
     * Screen-sized scratch image: drawLevel and drawThumbnail first copy chosen columns of the
     * level into it, then copy chosen rows of it to their target.
     */
    Image backBuffer;
    Graphics backGraphics;


	boolean exitRequested = false;
	int screenWidth, screenHeight;
	Image menuImages[];
	/**
	 * Width and height of one menu icon. loadAssets replaces this default with a sixth of the icon
	 * sheet width, and it sets the bar position and the slide step in scrollMenu.
	 */
	int tileSize = 12;

	private Thread gameThread= new Thread(this);
	boolean running=false;
	boolean ready=false;
	int delayCounter=0;
	
	boolean autoPlay=false;
	/**
	 * Milliseconds between automatic moves to the next level while autoPlay is on; run compares it
	 * with lastAdvanceTime.
	 */
	long advanceDelayMs=2377;

	
	/**
	 * Zoom steps indexed by zoomIndex, from no scaling to the largest magnification. A positive z
	 * draws z level pixels over z+1 screen pixels (3 gives 4/3, 1 gives 2x), and a negative z
	 * repeats each level pixel -z+2 times (-1 gives 3x, -4 gives 6x).
	 */
	final static int zoomFactors[] = {0,3,2,1,-1,-2,-3,-4};
	
	int zoomIndex = 0; 	
	/**
	 * Current entry of zoomFactors; 0 shows the level unscaled and turns off arrow scrolling.
	 */
	int zoomLevel=0;
	int scale=3;
	/**
	 * Roughly how many screen pixels one scroll step moves the view; handleInput divides it by the
	 * magnification to get a step in level pixels.
	 */
	int slideSpeed=24;
	/**
	 * scrollX and scrollY are the top-left level pixel of the zoomed view, kept in range by
	 * clampScroll.
	 */
	int scrollX=0;
	int scrollY=0;
	

	/**
	 * Rows of thumbnails; with scale columns per row, levels are numbered 0 to scale*levelRows-1
	 * row by row.
	 */
	int levelRows = 3;	
	int levelIndex=0;

	int gridOffsetY=0;
	int gridCols, gridRows;
	int horizontalGap=1;
	int verticalGap=1;

    Image gridImage;
    Graphics gridGraphics;

	Image prevImage;
	int prevX,prevY, prevAnchor;

	int levelWidth,levelHeight;
    int cellWidth, cellHeight;
	
	Image levelImage;
	int levelX,levelY, levelAnchor;
	
	/**
	 * Block-transition cells are 1<<cellShift (8) pixels apart; loadAssets derives gridCols and
	 * gridRows from it.
	 */
	int cellShift = 3;
	/**
	 * Side of each square drawn by the block transition; loadAssets sets it to screen area / 680,
	 * for example 53 on a 176x208 screen.
	 */
	int blockSize = 24;
	int waveFrame = 0;
	int waveBaseY = 0;
	byte waveStep = 8;
	/**
	 * Random extra heights for the wave edge; loadAssets allocates nine entries and changeLevel
	 * refills them before each wave.
	 */
	byte waveHeights[];
	int dotCount = 0;

	/**
	 * Selects the paint branch during a transition: 1 random blocks, 2 wave, anything else one
	 * optional clip used by the slide and widening window.
	 */
	int transitionMode = 0;
	/**
	 * During a transition, transitionActive makes paint draw prevImage and transitionDrawing makes
	 * it draw levelImage; either one set diverts paint from drawLevel.
	 */
	boolean transitionActive;
	boolean transitionDrawing;
	/**
	 * Clip for the widening-window transition; paint applies it only when clipW and clipH are both
	 * positive and otherwise draws unclipped.
	 */
	int clipX,clipY,clipW,clipH;

	/**
	 * Marks block origins already drawn in the block transition, indexed by pixel position;
	 * created on demand and dropped after each level change.
	 */
	boolean[][] dotVisited;
	/**
	 * Last pressed key as a numeric code, 0 for none. The event thread writes it in keyPressed and
	 * keyReleased, and the game thread reads and clears it.
	 */
	int keyCode=0;

    /**
     * updateFrame sets noKeyPressed before handling and keyPressed clears it; keyReleaseLatched
     * records a release that came before the game thread handled the press.
     */
    boolean noKeyPressed = true;
    boolean keyReleaseLatched = false;

	int cursorCol=0;
	int cursorRow=0;
	
	/**
	 * inMenu is true while the splash, title or thumbnail grid is shown; menuActive is true while
	 * the icon bar is shown and takes the left, right and select keys.
	 */
	boolean inMenu=true;
	boolean menuActive=true;
	int menuSelected = 0;
	int iconVariant=0;
	/**
	 * menuY is the resting y of the icon bar, menuScrollY its current y while sliding, and menuX
	 * the x of the first icon.
	 */
	int menuScrollY,menuY,menuX;
	byte menuIconIds[]={0,1,2,3,  4,5,6,10}; 
	int menuItemCount=menuIconIds.length;

	final static int KEY_POUND=35;

	final static int KEY_NUM0=48;
	final static int KEY_NUM1=49;
	final static int KEY_NUM2=50;
	final static int KEY_NUM3=51;
	final static int KEY_NUM4=52;
	final static int KEY_NUM5=53;
	final static int KEY_NUM6=54;
	final static int KEY_NUM7=55;
	final static int KEY_NUM8=56;
	final static int KEY_NUM9=57;
	
	
	
	
	// key codes sent by the menu buttons; 0 means the button is handled directly
	byte menuCodes[] = new byte[] 
	{KEY_NUM7,KEY_NUM9,KEY_NUM0,KEY_NUM1,KEY_NUM3,0 ,0 ,KEY_POUND};
	
	public GameCanvas() 
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
	}


	/**
	 * Paints synchronously, then sleeps what is left of ms, so each call lasts at least ms; a 10
	 * ms paint with ms 47 sleeps 37 ms. The animation loops rely on this for pacing.
	 */
	private final void repaintAndDelay(int ms)
	{
		long start = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed < ms)
		{
			try
			{
				Thread.sleep(ms - elapsed);
			} catch (Exception e) 
			{
			}
		}
	}


    /**
     * Draws the thumbnail grid into gridImage once; later calls do nothing until gridImage or
     * gridGraphics is set to null. backBuffer must exist first, because drawThumbnail scales
     * through it.
     */
    private final void buildGrid() 
    {
        if (gridImage == null | gridGraphics == null) 
        {
            gridImage =  Image.createImage(screenWidth, screenHeight);
            gridGraphics = gridImage.getGraphics();

            gridGraphics.setColor(0,0,255);
            gridGraphics.fillRect(0,0,screenWidth, screenHeight);
            
        	int levelY=gridOffsetY;
        	int levelX=0;
        	int cellIndex = 0;
        	int cellWidth = levelWidth/scale;
        	int cellHeight = levelHeight/scale;
    		for (int i=0; i<levelRows; i++)
    		{
    			levelX=0;
    			for (int j=0; j<3;j++)
    			{
    				// Loading each level leaves levelImage, levelIndex and the size fields set to
    				// the last cell's level when the grid is done.
    				loadLevel(cellIndex);
    				// Each cell is the level size divided by scale, so 176x208 with scale 3 gives
    				// 58x69; the row step uses the height of the last cell in the row.
    				cellWidth = levelWidth/scale;
    				cellHeight = levelHeight/scale;


        			gridGraphics.setColor(255,255,255);
        			gridGraphics.setClip(levelX,levelY,cellWidth,cellHeight);
        			gridGraphics.fillRect(levelX,levelY,cellWidth,cellHeight);
    				// paint draws gridImage while inMenu, so these repaints show the grid filling
    				// in, with a white cell before each thumbnail.
    				repaintAndDelay(133);
    				drawThumbnail(levelX, levelY); 
    				repaintAndDelay(3);

    				levelX+=cellWidth+horizontalGap;
    				cellIndex++;
    			}
    			levelY+=cellHeight+verticalGap;

    		}
        }
    }


	
    
    
	/**
	 * exitRequested makes run leave its loop once the current updateFrame returns.
	 */
	private final void quitGame()
	{
		exitRequested = true;
		inMenu = true;
		show1.exitApp();
	}

	
	
	
	/**
	 * Maps the directional and select keys to numeric codes so that later handling tests only
	 * numeric codes; up becomes KEY_NUM2 and fire becomes KEY_NUM5.
	 */
	protected final void keyPressed(int key) 
	{   	
		
		if (key==BaseCanvas.KEY_UP) 
			key=KEY_NUM2; 	
		if (key==BaseCanvas.KEY_DOWN) 
			key=KEY_NUM8; 
		if (key==BaseCanvas.KEY_LEFT) 
			key=KEY_NUM4; 
		if (key==BaseCanvas.KEY_RIGHT) 
			key=KEY_NUM6; 
		if (key==BaseCanvas.KEY_FIRE || key==BaseCanvas.KEY_SELECT) 
			key=KEY_NUM5; 
		if (key==BaseCanvas.KEY_POUND) 
			key=KEY_POUND;
		
        noKeyPressed = false;
        keyCode = key;
    }
    /**
     * If the game thread has already handled the press, the code is cleared now. Otherwise the
     * release is latched so that updateFrame clears it after handling, and a quick tap between two
     * polls still acts once.
     */
    protected final void keyReleased(int keycode) 
    {
        if (noKeyPressed) 
            keyCode = 0;
        else 
            keyReleaseLatched = true;
    }



		

	
	/**
	 * Applies keyCode to the current state. In the grid it moves the cursor or opens a level; with
	 * the bar shown only item selection and # get through; otherwise it toggles the bar, starts
	 * auto play, zooms, scrolls or changes level.
	 */
	private final void handleInput() 
	{
	    // Any key stops auto play and brings the bar back; wasAutoPlay keeps the 0 key that
	    // stopped it from restarting it at once.
	    boolean wasAutoPlay = autoPlay;
	   
	    if (autoPlay) 
	    {
	        autoPlay = false;
	  		scrollMenu(false);

	    }
	    
		if (inMenu)
		{
	 		if (keyCode==KEY_POUND)
	 		{
				quitGame();
	 			return;
	 		}
	 		if (keyCode==KEY_NUM4) cursorCol--;
	 		if (keyCode==KEY_NUM6) cursorCol++;
	 		if (keyCode==KEY_NUM2) cursorRow--;
	 		if (keyCode==KEY_NUM8) cursorRow++;
	 		// The cursor stays inside scale columns and levelRows rows, and
	 		// cursorCol+cursorRow*scale opens, so column 2, row 1 gives level 5.
	 		if (cursorCol<0) cursorCol=0;
	 		if (cursorCol>=scale) cursorCol=scale-1;
	 		if (cursorRow<0) cursorRow=0;
	 		if (cursorRow>=levelRows) cursorRow=levelRows-1;
	 		
	 		if (keyCode==KEY_NUM5 | keyCode==KEY_NUM0)
	 		{
	 			inMenu = false;
	 			loadLevel(cursorCol+cursorRow*scale);
	 		}
			return;
		}

		// With the bar shown, select turns the chosen item into its menuCodes key and lets it fall
		// through to the handling below; other keys end here, so the arrows do not scroll.
		if (menuActive)
		{
	 		boolean cancel = true;
	 		if (keyCode==KEY_NUM4) menuSelected--;
	 		if (keyCode==KEY_NUM6) menuSelected++;
	 		if (menuSelected<0) menuSelected=menuItemCount-1;
	 		if (menuSelected>=menuItemCount) menuSelected=0;
	 		if (keyCode==KEY_NUM5)
	 		{
	 			byte itemCode=0;
	 			try
	 			{
	 				itemCode = menuCodes[menuSelected];
				}catch (Exception e) 
				{
				}
	 			
	 			if (itemCode!=0)
	 			{
	 				keyCode = itemCode;
	 				cancel=false;
	 			}
	 			else
	 			{
		 			// scrollMenu moves only while menuActive is true, so it must run before
		 			// menuActive is cleared.
		 			if (menuSelected==5)
		 			{
		 				scrollMenu(true);
		 				menuActive = false;
		 				return;
		 			}
		 			// iconVariant cycles 0..3 and picks both the transition style and the icon
		 			// drawn for this item.
		 			if (menuSelected==6)
		 			{
		 				iconVariant++; if(iconVariant>3) iconVariant=0;
		 			}
                 }	 			
            }
	 		if (keyCode==KEY_POUND) cancel=false;

	 		if (cancel) 
	 			return;
		}
		
          // menuActive is set before scrollMenu for the same reason as when the bar is hidden.
          if (!menuActive &  keyCode==KEY_NUM5)
          {
              menuActive = true;
              scrollMenu(false);
              return;
          }
		
          // Key 0 starts auto play from the unscaled view and slides the bar away; run then
          // changes level every advanceDelayMs.
          if (!wasAutoPlay & keyCode==KEY_NUM0)
          {
	    	  lastAdvanceTime = System.currentTimeMillis();
	  		  autoPlay = true;
	    	  zoomIndex=0;
	    	  zoomLevel=0;
	  		scrollMenu(true);
          }
	   				  
 		
		if (keyCode==KEY_POUND) 
			inMenu=true;
		
 		if (keyCode==KEY_NUM1) 
			changeZoom(false);
 		if (keyCode==KEY_NUM3) 
			changeZoom(true);
 		
 		if (zoomLevel!=0) 
 		{
			// dx is slideSpeed divided by the magnification, so the picture moves about slideSpeed
			// screen pixels. With 24, zoom 3 gives 24*3/4 = 18 and zoom -4 gives 24/6 = 4.
			int dx = slideSpeed;  
 			
 			if (zoomLevel<0)
 			{
 				int z = -zoomLevel+2;
 				dx = slideSpeed/z;
 	 			if (dx<=0) dx=1;
 			} else
 			{
 				dx = slideSpeed*zoomLevel/(zoomLevel+1);
 	 			if (dx<=0) dx=1;
 			}
 			
 			if (keyCode==KEY_NUM4) 
 				scrollX-=dx;
 			if (keyCode==KEY_NUM6) 
 				scrollX+=dx;
 			if (keyCode==KEY_NUM2) 
 				scrollY-=dx;
 			if (keyCode==KEY_NUM8) 
 				scrollY+=dx;
 		}
 		
 		// 7 and 9 move to the previous and next level and wrap at both ends.
 		if (keyCode==KEY_NUM7 | keyCode==KEY_NUM9) 
			changeLevel(keyCode==KEY_NUM9, true);
 		
 		clampScroll();
	}
	
    /**
     * Runs one input step on the game thread. Select and # are cleared after handling so that they
     * act once per press, while other keys stay set and repeat through run.
     */
    private final void updateFrame() 
    {
        noKeyPressed = true;
        handleInput();
        // A release latched during the press is applied only now, after the key has acted once.
        if (keyReleaseLatched) 
        {
            keyCode = 0;
            keyReleaseLatched = false;
        }
		if (keyCode==KEY_NUM5 | keyCode==KEY_POUND)
        {
           keyCode = 0;
            keyReleaseLatched = false;       	
        }
        
    }

    
	
		
	
	/**
	 * Draws each bar item left to right, itemStep apart, at the current slide height; item 6 shows
	 * one of icons 6 to 9 by iconVariant, and the selected item uses the pressed sheet.
	 */
	private final void drawMenuIcons(Graphics g) 
	{
		int x= menuX;
		for (int i=0;i<menuItemCount;i++ )
		{
			int iconIndex = menuIconIds[i];

			if (iconIndex==6)
		    {
               iconIndex+=iconVariant;
		    }
			
			drawMenuButton(g, iconIndex, x, menuScrollY, i==menuSelected);
			x+=itemStep;
		}		
	}

			
	/**
	 * Slides the bar down from its place when down is true, or back up to menuY, repainting every
	 * 47 ms, and only while menuActive. The step is tileSize>>2 at zoom 0 and tileSize>>1 when
	 * zoomed, so 3 or 6 pixels with tileSize 12.
	 */
	private final void scrollMenu(boolean down)
	{
		  byte speed = 1;
		  if (zoomLevel==0) speed = 2;
		  
		  if (down)
		  {
			  if (menuActive &  menuScrollY<=menuY)
			  {
				  while(menuScrollY<menuY+tileSize)
				  {
					  menuScrollY+=tileSize>>speed;
					  repaintAndDelay(47);
				  }		  
			  }
		  } else
		  {
			  if (menuActive &  menuScrollY>menuY)
			  {
				  while(menuScrollY>menuY)
				  {
					  menuScrollY-=tileSize>>speed;
					  repaintAndDelay(47);
				  }	
				  // Snaps to the resting place in case the last step went past it.
				  menuScrollY = menuY;
			  }
		  }
	}
    
	/**
	 * Loads level picture index and resets zoom. If loading throws, levelImage and the size fields
	 * keep their earlier values and levelIndex is unchanged.
	 */
	private final void loadLevel(int index)
	{
		try 
		{  
			levelImage = Image.createImage( "/or" + index + ".png");
			levelWidth = levelImage.getWidth();
			levelHeight = levelImage.getHeight();
			cellWidth = levelWidth/scale;
			cellHeight = levelHeight/scale;
		
			levelIndex = index;
			zoomIndex=0; 			
			zoomLevel = 0;
			
		} catch (Exception e) 
		{
		}
	}
    
	final void autoAdvance()
	{
	}
	

    /**
     * Moves to the next or previous level, updates the grid cursor to match and plays the
     * transition chosen by iconVariant, blocking until it ends. The old picture is kept in
     * prevImage so that paint can draw both.
     */
    private final void changeLevel( boolean next, boolean wrap) 
    {
       zoomIndex=0;
       zoomLevel=0;
       
       int index=levelIndex;

       if (next) 
       {
           index++;
        }
       else 
       {
            index--;
            
        }

       // Levels run from 0 to scale*levelRows-1. With wrap they go round, otherwise they stop at
       // the ends.
       int max = scale*levelRows-1;
       
       if (wrap)
       {
           if (index < 0) index = max;
           
           if (index > max) index = 0;
       }
       else
       {
           if (index < 0) index = 0;
           
           if (index > max) index = max;
       }

       // For example, index 7 with scale 3 gives row 2, column 1.
       cursorRow = index/scale;
       cursorCol = index - cursorRow*scale;
       
	   // prevImage must be taken before loadLevel replaces levelImage; clearing levelImage means a
	   // failed load leaves no old picture as the new one.
	   prevImage = levelImage;
	   levelImage = null;
	   
	   loadLevel(index);
       levelX = 0;
       levelY = 0;
       
       prevX = 0;
       prevY = 0;
       levelAnchor = Graphics.TOP | Graphics.LEFT; 
       prevAnchor = Graphics.TOP | Graphics.LEFT; 

       transitionMode = 0; 
        
    	   clipX = 0;
    	   clipY = 0;
    	   clipW = 0;
    	   clipH = 0;
    	   
        transitionDrawing = false;
        transitionActive = false;
        
        
        // k is a sixteenth of the width and delay spreads about 499 ms over the slide, so width
        // 176 gives k 11 and 31 ms; delaySlides does the same per wave row, so height 208 gives 26
        // rows of 19 ms.
        int k = screenWidth>>4;
        int timePerAnimation =499;
        int delay = timePerAnimation/(screenWidth/k);

        int fastDelay = delay<<1;
        int delaySlides = timePerAnimation/(screenHeight/waveStep);
        // the transition effect follows the selected menu icon variant
        switch (iconVariant)
        {
        case 0:
					transitionDrawing = true;
					transitionActive = true; 
					
					// Both images share one x: the image anchored right ends at it and the one
					// anchored left starts there. x falls here, so the new level enters from the right.
					if (next)
					{
						prevAnchor = Graphics.TOP | Graphics.RIGHT;
						
						for (int i=screenWidth-k;i>=k;i-=k)
						{
							levelX = i;
							prevX = i;
							repaintAndDelay(delay);
						}
					} else
					{
						levelAnchor = Graphics.TOP | Graphics.RIGHT;
						for (int i=k;i<=screenWidth-k;i+=k)
						{
							levelX = i;
							prevX = i;
							repaintAndDelay(delay);
						}
					}
					break;

        case 1:
        		transitionActive = true;
        		// This repaint runs with transitionDrawing false and mode 0, so paint shows only
        		// prevImage over the screen before the effect starts; cases 2 and 3 do the same.
        		repaintAndDelay(17);
        		transitionActive = false;

        		transitionDrawing = true;
        		transitionMode = 1; 
				
				// On a 176x208 screen with blockSize 53, dotCount is 36608/3392 = 10 blocks per
				// frame, and steps is 73216/28090 = 2 frames of 249 ms.
				dotCount = screenWidth*screenHeight/(blockSize*8*(1<<cellShift));
				
	        	if (dotVisited==null) dotVisited = new boolean[screenWidth+2][screenHeight+2]; 
	        	
				int steps = (2*screenWidth * screenHeight / (blockSize * blockSize * dotCount));

				int stepDelay = timePerAnimation/steps;
				for	(int i=0; i<steps; i++)
				{
					repaintAndDelay(stepDelay);
				}
				break;
				
				
        case 2:
        		transitionActive = true;
        		repaintAndDelay(17);
        		transitionActive = false;
        		
        		transitionDrawing = true;
        		transitionMode = 2;        

        		int waveHeightLength = waveHeights.length;
        		
        		for (int i=0; i<waveHeightLength; i++)
        		{
        			// Each wave gets new extra heights from 0 to waveStep*4-1.
        			waveHeights[i] = (byte)Math.abs(random.nextInt()%(waveStep*4));
        		}
				
        		// waveBaseY moves down one waveStep per frame, and paint reveals the new level
        		// above it with a ragged edge.
        		for (int i=0; i<screenHeight; i+=waveStep)
        		{
        			waveBaseY=i;
	        		repaintAndDelay(delaySlides);
        		}
        		
        	break;
        	
        case 3:
    			transitionActive = true;
        		repaintAndDelay(17);
        		transitionActive = false;

        		transitionDrawing = true;
        		
        		timePerAnimation =599;
        		long start = System.currentTimeMillis();
        		long time = start;
        		int i = 0;

            	// The window starts at the centre and widens by k on each side per frame until it
            	// passes half the width or 599 ms have passed; with width 176 and k 11 that is at
            	// most nine frames of 62 ms.
            	int half = screenWidth>>1;
        		clipY=0;
        		clipH=screenHeight;
				while (time < start+timePerAnimation & i <= half)
				{
					i+=k;
					clipX = half-i;
					clipW = i<<1;

					if (clipW>0) repaintAndDelay(fastDelay);
					time = System.currentTimeMillis();
				}

        	break;
			
        }
        // Clears all transition state so that paint returns to drawLevel; the old picture and the
        // visited marks are then dropped.
        transitionMode = 0; 
    	   clipX = 0;
    	   clipY = 0;
    	   clipW = 0;
    	   clipH = 0;
    	   
        transitionDrawing = false;
        transitionActive = false;
                	  
           prevImage = null;
           dotVisited = null;
    }




    

	/**
	 * Reads up to size bytes of resource fileName with a .png suffix into a new array; on any
	 * exception the array is returned as it stands.
	 */
	protected final byte[] readResource(String fileName, int size) 
	{
        byte img[] = new byte[size];
	    try 
	    {
	        InputStream is = getClass().getResourceAsStream("/" + fileName + ".png");
            is.read( img );
            is.close();
	        return img;
	    } catch(Exception e) 
        {
		}
	    return img;
	}

	// each byte is XORed with a key that starts at code and grows by one per byte
	protected final byte[] readXorResource(String fileName, int size, int code) 
	{
	    byte img[] = readResource(fileName, size);
	    byte seed = (byte)code;
	    for (int i = 0; i < size; i++) 
	    {
           img[i] ^= seed;
           seed++;
		}
		return img;
	}

	
	/**
	 * Runs once at the start of run. It lays out the bar and transition sizes, shows a white
	 * frame, the picture lp, the decoded banner and a title screen, and waits for a key. It then
	 * loads the icon sheets, creates backBuffer and builds the grid.
	 */
	private final void loadAssets() 
	{        
      
      
        gridCols = screenWidth >> cellShift;
        gridRows = screenHeight >> cellShift;
        blockSize  = screenWidth*screenHeight/680;
        
		byte waveCount=9;
		byte frameBottom=3;
		byte leftItem=frameBottom;
        waveHeights = new byte[waveCount];

		// Icons share the width minus a 3 pixel margin on each side, so 176 pixels and 8 items
		// give itemStep 170/8 = 21.
		itemStep = (screenWidth-leftItem*2)/(menuItemCount);
		menuX = leftItem;

		menuY = screenHeight - tileSize-frameBottom;
		menuScrollY=menuY;
		
		Image finalBuff = Image.createImage(screenWidth, screenHeight);
		Graphics finalGraphics = finalBuff.getGraphics();
	    finalGraphics.setColor(0xFFFFFF);
	    finalGraphics.fillRect(0, 0, screenWidth, screenHeight);
	    
		splashImage = finalBuff;
		finalBuff=null;
		finalGraphics = null;
        repaintAndDelay(70);
		try
		{
			Thread.sleep(99);
		}catch (Exception e) 
		{
		}
		repaintAndDelay(70);

		splashImage = null;

		bannerImage = null;
		
	      try {
	    	  splashImage = Image.createImage(  "/lp.png" );

	     	 repaintAndDelay(1500);
	        
		    finalBuff = Image.createImage(screenWidth, screenHeight);
			finalGraphics = finalBuff.getGraphics();
		    finalGraphics.setColor(0xFFFFFF);
		    
		    finalGraphics.fillRect(0, 0, screenWidth, screenHeight);
			splashImage =finalBuff;
			finalBuff = null;
			
			repaintAndDelay(7);
	        splashImage = null;   
	        bannerImage = null;
	                
		  } catch (Exception exception) {
		  }  
			
			// The banner bytes come from readXorResource and go to Image.createImage; if that
			// throws, the application quits.
			int slot = 759;
			byte[] codedResource = readXorResource("lz", slot,42);
			
			try 
			{
				bannerImage = Image.createImage( codedResource, 0, codedResource.length) ;
			} catch (Exception exception) 
			{
				quitGame();
			}

			codedResource = null;
			
			

	     	repaintAndDelay(1700);
	        bannerImage = null;                		  
	     	 
	     	// The title screen is level 0 with the picture or_f drawn over its bottom edge,
	     	// composed into splashImage.
	     	loadLevel(0);
	     	
	     	try
	     	{
				finalBuff = Image.createImage(screenWidth, screenHeight);
				finalGraphics = finalBuff.getGraphics();

			  	finalGraphics.drawImage(levelImage, 0,0, Graphics.TOP | Graphics.LEFT);
			  	
			  	Image rasterBuf = Image.createImage(  "/or_f.png" );

				finalGraphics.drawImage(rasterBuf,  0,screenHeight-1, Graphics.BOTTOM | Graphics.LEFT);
			  	rasterBuf=null;
			  	bannerImage = null;
			  	  splashImage = finalBuff;
	         	   finalBuff = null;
	     	} catch (Exception exception) 
	     	{
	     	}

		  	  
		  levelImage = null;
		  
		  // Waits for any key on the title screen. keyPressed sets keyCode from the event thread,
		  // and run clears it afterwards so that the key does nothing in the grid.
		  if (splashImage!=null)
		  {
			repaintAndDelay(170);
	        keyCode=0;
			  while (keyCode==0)
			  {
					try 
					{
						Thread.sleep(17);
					} catch (Exception e) 
					{
					}
			  }
		  }

          bannerImage = null;
		  splashImage = null;       
		  finalBuff = null;
          finalGraphics = null;
          gridImage = null;
          gridGraphics = null;

        menuImages = new Image[2];
		  try
		  {

	      	  menuImages[0] = Image.createImage( "/f0.png" );
	      	  menuImages[1] = Image.createImage( "/f1.png" );

			  // The sheet holds six tiles per row. For an odd width tileSize is rounded up, and
			  // oddOffset makes drawMenuButton step one pixel less.
			  tileSize = menuImages[0].getWidth() / 6;
				if (menuImages[0].getWidth()/2*2!=menuImages[0].getWidth())
				{
					tileSize++;
					oddOffset=true;
				}
				else
					oddOffset=false;
				
					  
			  // The bar position is recomputed because tileSize has changed.
			  menuY = screenHeight - tileSize-frameBottom; 
			  menuScrollY=menuY;
		  }
		  catch (Exception e) 
		  {
			  quitGame();
		  }
	      
	   
	   
	   // backBuffer has to exist before buildGrid, since each thumbnail is scaled through it.
	   backBuffer = Image.createImage(screenWidth , screenHeight);
       backGraphics = backBuffer.getGraphics();
       
		levelWidth=0;
		levelHeight=0;
	   	zoomLevel=0; 
        buildGrid();

	  
	}

	boolean oddOffset=true;

	/**
	 * Steps zoomIndex within zoomFactors and recomputes the scroll so that the level point at the
	 * screen centre stays there; going back to zoom 0 resets the scroll.
	 */
	private final void changeZoom(boolean up)
	{
 		final int max = zoomFactors.length;
 		if (up) 
 			zoomIndex++;
 		else 
 			zoomIndex--;
 		if (zoomIndex >= max)  zoomIndex =max - 1;
 		if (zoomIndex < 0)  zoomIndex = 0;

 		int oldZoomLevel = zoomLevel;
 		zoomLevel = zoomFactors[zoomIndex];

		if (zoomLevel == 0) 
		{
 		  scrollX=0;
 		  scrollY=0;
			return;}

		int gx=0;
		int gy=0;
		
		int halfWidth = screenWidth>>1;
		int halfHeight= screenHeight>>1;

		// gx, gy is the level point at the screen centre under the old zoom: the scroll plus half
		// the visible level width or height.
		if (oldZoomLevel==0)
		{
			gx=halfWidth;
			gy=halfHeight;
		}
		if (oldZoomLevel<0)
		{
			gx = scrollX + halfWidth/(-oldZoomLevel+2);
			gy = scrollY + halfHeight/(-oldZoomLevel+2);
		}
		if (oldZoomLevel>0)
		{
			gx = scrollX + halfWidth*oldZoomLevel/(oldZoomLevel+1);
			gy = scrollY + halfHeight*oldZoomLevel/(oldZoomLevel+1);
		}

		// The new scroll puts gx, gy half the new visible size in from the edge. Going from zoom 0
		// to 3 on a 176 pixel wide screen, gx 88 gives scrollX 88-66 = 22.
		if (zoomLevel<0)
		{
			scrollX = gx - halfWidth/(-zoomLevel+2);
			scrollY = gy - halfHeight/(-zoomLevel+2);
		}
		
		if (zoomLevel>0)
		{
			scrollX = gx - halfWidth*zoomLevel/(zoomLevel+1);
			scrollY = gy - halfHeight*zoomLevel/(zoomLevel+1);
		}
	}


    public void hideNotify() 
    {
        super.hideNotify();
    }

    /**
     * Draws according to the state fields; any exception ends the frame without being reported.
     */
    public final void paint(Graphics g) 
    {
        try 
        {
            g.setClip(0, 0, screenWidth, screenHeight);
        	
        	
        	if (inMenu)
        	{  
        		// The banner wins, centred 5 pixels right of the middle because
        		// (screenWidth+10)>>1 shifts the sum. Otherwise splashImage is drawn, or else the
        		// grid with its cursor.
        		if (bannerImage!=null)
        			g.drawImage( bannerImage,  screenWidth+10>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);  
        		else if (splashImage!=null)
        		{
        			g.drawImage( splashImage,  screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
        		}
        		else
        		{
        			
                	if (gridImage!=null)
                		g.drawImage(gridImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            		
            		// y is the bottom row of the selected cell. h and w are cut where the cell runs past
            		// the bottom or right edge.
            		int x = cursorCol*(cellWidth+horizontalGap); 
            		int y = cursorRow*(cellHeight+verticalGap)+cellHeight+gridOffsetY-1; 
            		int h=cellHeight;
            		int w=cellWidth;
            		if (y>screenHeight-1)
            		{
            			h = cellHeight-(y-(screenHeight-1));
            			y=(screenHeight-1);
            		}
            		if (x+w>screenWidth-1)
            		{
            			w = cellWidth-(x+cellWidth-(screenWidth-1));
            		}
            		
            		// Draws a two pixel red line along the bottom and right of the selected cell
            		// with a one pixel black shadow outside it; column 1, row 0 with 58x69 cells
            		// and no offset gives x 59 and y 68.
            		g.setColor(0xFF0000);
            		g.drawLine(x,y,x+w-1,y);
            		g.drawLine(x+w-1,y,x+w-1,1+y-h);
            		g.drawLine(x,y-1,x+w-1,y-1);
            		g.drawLine(x+w-2,y,x+w-2,1+y-h);

            		g.setColor(0x000000);
            		g.drawLine(x,y+1,x+w,y+1);
            		g.drawLine(x+w,y+1,x+w,1+y-h);
            	}

        	}
 			else
        	{
 				if (transitionDrawing | transitionActive)
 				{
            		// Block transition: each frame picks dotCount random 8 pixel cell origins and
            		// draws one blockSize square of the pictures at each origin not drawn before.
            		if (transitionMode==1)
            		{
            			for (int i=0;i<dotCount;i++)
            			{
            				// abs of the remainder keeps the cell index in 0..gridCols-1, which is
            				// then shifted to a pixel position.
            				int x2 = Math.abs(random.nextInt()%gridCols)<<cellShift;
            				int y2 = Math.abs(random.nextInt()%gridRows)<<cellShift;
            				
            				if (!dotVisited[x2][y2])
            				{
            				    g.setClip(x2,y2,blockSize,blockSize);
            				    dotVisited[x2][y2] = true;

			    				if (transitionActive & prevImage != null) 
			    					g.drawImage(prevImage, prevX, prevY, prevAnchor);
			    				if (transitionDrawing & levelImage != null)
			    					g.drawImage(levelImage, levelX, levelY, levelAnchor);
            				}
	            		}    			
            		} else if (transitionMode==2)
            		{
            			// Wave transition: each waveStep-wide strip is clipped from the top down
            			// to waveBaseY plus the next height in waveHeights. waveFrame carries over
            			// between paints, so the edge pattern changes from frame to frame.
            			int waveHeightLength = waveHeights.length;
            			
            			for (int x = 0; x<screenWidth; x+=waveStep)
            			{
            				
                			waveFrame++; if(waveFrame>=waveHeightLength) waveFrame=0;
            				int y = waveBaseY + waveHeights[waveFrame];
            		        g.setClip(x,0,waveStep,y);	            		        
														
			    				if (transitionActive & prevImage != null) 
			    					g.drawImage(prevImage, prevX, prevY, prevAnchor);
			    				if (transitionDrawing & levelImage != null) 
			    					g.drawImage(levelImage, levelX, levelY, levelAnchor);	            				
                			
            			}
						
            		} else 
            		{
	            		// Slide and window transitions: without a positive clip, the pictures are
	            		// drawn over the whole screen at their positions and anchors.
	            		if (clipW>0 & clipH>0)
	            		{
	                        g.setClip(clipX,clipY,clipW,clipH);	            		        
						}
                			
				    			if (transitionActive & prevImage != null) 
				    				g.drawImage(prevImage, prevX, prevY, prevAnchor);
				    			if (transitionDrawing & levelImage != null)
				    				g.drawImage(levelImage, levelX, levelY, levelAnchor);
            			
				    			
            		}
 				} 
 				
            	else drawLevel(g);
            	

            	
            	
            	if (menuActive)
                {
            		  // The bar is drawn only while part of it is above its hidden position,
            		  // menuY+tileSize.
            		  if (menuScrollY < menuY+tileSize)
            			  drawMenuIcons(g);		  
                	
                }
                
                
				
	
            }
        } catch (Exception e) 
        {
        	
        }

   }

private int itemStep;

long lastAdvanceTime=0;

private Image splashImage;

private Image bannerImage;



	/**
	 * Game thread body: after loadAssets it polls keyCode about once a millisecond, handles and
	 * repaints each key, and drives auto play. A held key acts once and, if not released within
	 * about 47 waits of 5 ms, then repeats on every poll.
	 */
	public final void run() 
	{
		loadAssets();
        repaintAndDelay(3);
        int repeatDelay = 47;
        int delay = repeatDelay;
        keyCode = 0;
        

		
		while (running) 
		{
            try 
            {
                Thread.sleep(1);
            } catch (Exception e) 
            {
            }
	        
            if (keyCode!=0)
            {
                updateFrame();
                if (exitRequested) 
                {
                    running = false;
                    return;
                }

                repaintAndDelay(1);

                
                // Waits up to delay*5 ms for a release; a release resets the repeat delay to 47.
                delayCounter = delay;
                while (delayCounter > 0) 
                {
        			try 
        			{
                        Thread.sleep(5);
        			} catch (Exception e) 
        			{
        			}
                	if (keyCode==0)
                	{
                		delay = repeatDelay;
                		break;
                	}
                	delayCounter--;
                }
                if (keyCode!=0)
                	delay = 0; else delay = repeatDelay;
            } else 
            {
        		delay = repeatDelay;
            }
        	  
            // Auto play moves to the next level, wrapping, once advanceDelayMs has passed since
            // the last move or since auto play started.
            if (autoPlay )
            {
                long currentTime = System.currentTimeMillis();
	            if (currentTime > lastAdvanceTime+advanceDelayMs)
	            {
	            	lastAdvanceTime = currentTime;
            	   changeLevel(true, true);
            	   repaintAndDelay(1);
	       			autoAdvance();
				} 
            }
       }
    }




	/**
	 * Draws levelImage scaled by zoomLevel in two passes: columns go into backBuffer, then rows of
	 * backBuffer go to the screen. An exception, such as a null levelImage, ends the drawing
	 * without a report.
	 */
	private final void drawLevel(Graphics g)
	{
try
{
        if (zoomLevel==0)
        {
            g.drawImage( levelImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            return;
        }
            else
            {
            	// For z > 0, each strip of z+1 columns shows z level columns and repeats the last
            	// one, because the draw offset x2 rises by one per strip while x rises by z+1.
            	// With z 1, each level column appears twice.
            	if (zoomLevel>0)
            	{
            		for (int x = 0, x2 = 0; x < screenWidth; x++, x += zoomLevel)
                    {
            	        backGraphics.setClip(x, 0, zoomLevel, screenHeight);
            	        backGraphics.drawImage(levelImage, x2-scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
            	        backGraphics.setClip(x + zoomLevel, 0, 1, screenHeight);
            	        backGraphics.drawImage(levelImage, ++x2-scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
                    }
            		for (int y=0, y2=0; y < screenHeight; y++, y+=zoomLevel)
                    {
                       g.setClip(0, y, screenWidth, zoomLevel);
                       g.drawImage(backBuffer, 0, y2, Graphics.TOP | Graphics.LEFT);
                       g.setClip(0, y + zoomLevel, screenWidth, 1);
                       g.drawImage(backBuffer, 0, ++y2, Graphics.TOP | Graphics.LEFT);
                    }
            	}            	
            	else
            	{
                    // For z < 0, the inner loop draws zoomScale columns with x and x2 rising
                    // together, so they all show one level column; the net offset then grows by
                    // one. Zoom -1 draws each column three times.
                    final int zoomScale = -zoomLevel+2;
            		for (int x = 0, x2 = 0 ; x < screenWidth; x++)
                    {
            			for (int i=0; i<zoomScale ; i++)
            			{
	            	        backGraphics.setClip(x, 0, 1, screenHeight);
	            	        backGraphics.drawImage(levelImage, x2-scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
	            	        
	            	        x2++;
	            	        x++;
            			}
       	        	    x--;
       	        	    x2--;         	        
                    }
            		// Rows are copied from backBuffer in the same way; backBuffer already starts
            		// at level row scrollY.
            		for (int y=0, y2= 0; y < screenHeight; y++)
                    {
            			for (int i=0; i<zoomScale ; i++)
            			{
                        g.setClip(0, y, screenWidth, 1);
                        g.drawImage(backBuffer,0, y2, Graphics.TOP | Graphics.LEFT);
                        	y2++;
                            y++;
            			}
                            y--;
                            y2--;
                            
                    }
            	}
        } 
    g.setClip(0, 0, screenWidth, screenHeight); 
}catch (Exception e) {
}
	}

	

    /**
     * Shows this canvas and starts the game thread; running must be true before start, since the
     * loop in run ends when it is false, and a Thread can be started only once.
     */
    final void startGame() 
    {
        Display.getDisplay(show1.gamelet).setCurrent(this);
        running=true;
        gameThread.start();
        
    }
	

    
    public void showNotify() 
    {
        super.showNotify();
        repaintAndDelay(7);
    }


	// shrinks the current level by scale into the back buffer and copies it into the grid cell
	private final void drawThumbnail(int cellX,int cellY)
	{
		if (gridImage == null | gridGraphics == null) return;

			int step = scale;
			int x2 = 0; 
			int srcX = 0;
	  		// Output column x2 is drawn at offset srcX = -x2*(step-1), so it shows level column
	  		// x2*step; with step 3, column 10 shows column 30.
	  		for (int x=0; x < levelWidth; x+=step)
            {
		        backGraphics.setClip(x2, 0, 1, screenHeight);
		        backGraphics.drawImage(levelImage, srcX, 0, Graphics.TOP | Graphics.LEFT);
		        x2++;
	            srcX-=step-1;
           }
			int y2 = 0;
			int srcY = 0;
      		// The same selection on the rows of backBuffer gives each row y2 the content of row
      		// y2*step.
      		for (int y=0; y < levelHeight; y+=step)
            {
      	        backGraphics.setClip(0, y2, screenWidth, 1);
         	    backGraphics.drawImage(backBuffer, 0, srcY, Graphics.TOP | Graphics.LEFT);
         	    y2++;
                srcY-=step-1;
           }
      		
	        // The top-left screen/step area of backBuffer becomes the grid cell.
	        gridGraphics.setClip(cellX,cellY,screenWidth/step, screenHeight/step);         	    
        	gridGraphics.drawImage(backBuffer, cellX,cellY, Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * Keeps the scroll between 0 and the level size minus the visible size: screenWidth*z/(z+1)
	 * for z > 0 and screenWidth/(-z+2) for z < 0. A 352 pixel wide level at zoom -1 on a 176 pixel
	 * screen allows scrollX up to 352-58 = 294.
	 */
	private final void clampScroll() 
	{

		if (scrollX<0) scrollX = 0;
		if (scrollY<0) scrollY = 0;
		
		if (zoomLevel>0)
		{
			int z = screenWidth*zoomLevel/(zoomLevel+1);
			int max =  levelWidth-z;
			if (scrollX>max) scrollX = max;
			
			int t = screenHeight*zoomLevel/(zoomLevel+1);
			max = levelHeight-t;
			if (scrollY>max) scrollY = max;
		}
		if (zoomLevel<0)
		{
			int z = -zoomLevel+2;
			
			int max =  levelWidth-screenWidth/z;
			if (scrollX>max) scrollX = max;
			max = levelHeight-screenHeight/z;
			if (scrollY>max) scrollY = max;
		}

	}

	
	/**
	 * Adds up the width of each character; an empty string gives 0.
	 */
	static final int measureText(Font f, String s) 
	{
		int w = 0;
		int l = s.length();
		for (int i=0; i<l; i++ )
			w+=f.charWidth(s.charAt(i));
		return w;
	}
	
	
	/**
	 * Draws icon index from a sheet of six icons per row, using the pressed sheet when pressed, by
	 * clipping to one tile at x,y and shifting the whole sheet so that the tile lands there. Index
	 * 10 is column 4, row 1, so the sheet moves 4 tile widths left and 1 up.
	 */
	private final void drawMenuButton(Graphics g, int index, int x, int y, boolean pressed)
	{
		
    	int colSize = 6;
    	int tileWidth = tileSize;
    	if (oddOffset) tileWidth--;
    
    	int col=pressed?1:0;
        int xt=0; 
        int yt=0;
        int i=index;
        while (i>=colSize) {i -= colSize; yt++;}
        xt += i; 

        xt*=tileWidth;
        yt*=tileWidth;
        
    	g.setClip(x,y,tileSize,tileSize);         	    

        g.drawImage(menuImages[col], x-xt,y-yt, Graphics.TOP | Graphics.LEFT);
	}
}
