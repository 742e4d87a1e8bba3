/*
 * Wraps a MIDP Sprite built from /data/<name>.png, whose frames are stacked vertically, and steps
 * through the frames as it is drawn. The two loading constructors record each sprite and its name
 * in fixed 35-slot tables and report loading progress. The copy constructor shares the source's
 * Sprite but keeps its own frame counters, and it always starts animated.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageSprite
{
	/**
	 * Sprites past the 35th still load but are not recorded.
	 */
	public static ImageSprite allSprites[] = new ImageSprite[35];
	public static String allNames[] = new String[35];
    public static int spriteCount = 0;

	public int frameWidth;
	public int frameHeight;
	public int frameDelay;
	public int tickCounter;
	public int currentFrame;
	public int frameCount;
	public boolean animated;
	public Sprite sprite;
	
	public ImageSprite(ImageSprite source)
	{
		frameDelay = 2;
		animated = true;
		sprite = source.sprite;
		frameCount = source.frameCount;
		frameWidth = source.frameWidth;
		frameHeight = source.frameHeight;
	}
	
	public ImageSprite(String name, int frames)
	{
		frameDelay = 2;
		animated = true;
		Game.advanceLoading();
		if(spriteCount < allSprites.length)
        {
	        allSprites[spriteCount] = this;
	        allNames[spriteCount] = name;
	        spriteCount++;
		}
        frameCount = frames;
		
		try
		{
			// frames are stacked vertically in the image
			Image image = Image.createImage("/data/" + name + ".png");
			frameWidth = image.getWidth();
			// Frame height is the image height divided by the frame count, so a 4-frame image 64
			// pixels high gives 16-pixel frames.
			frameHeight = image.getHeight() / frameCount;
			sprite = new Sprite(image, frameWidth, frameHeight);
		}
		catch (IOException e) 
		{
		}
		System.gc();
		if(frameCount == 1)
		{
			animated = false;
		}
	}

	public ImageSprite(String name)
	{
		frameDelay = 2;
        animated = true;
		Game.advanceLoading();

		if (spriteCount < allSprites.length)
        {
	        allSprites[spriteCount] = this;
	        allNames[spriteCount] = name;
	        spriteCount++;
	    }

		frameCount = 1;
		animated = false; 
		try {
			Image image = Image.createImage("/data/" + name + ".png");
			frameWidth = image.getWidth();
			frameHeight = image.getHeight();
			sprite = new Sprite(image);
		}
		catch (IOException e) 
		{
		}
		System.gc();
	}
	
	public void draw(int x, int y)
	{
		// Frame and position are set on every draw because copies share one Sprite.
		sprite.setFrame(currentFrame);
		sprite.setPosition(x, y);
		sprite.paint(Game.graphics);
		if (animated)
		{            
    		// The frame moves on once every frameDelay draws and wraps to 0; with delay 2 and 4
    		// frames, a cycle takes 8 draws.
    		if (++tickCounter == frameDelay)
    		{
    			tickCounter = 0;
    			if (++currentFrame == frameCount)
    			{
    			    currentFrame = 0;
    			}
    		}
        }
	}

	public String toString()
	{
		return null;
	}
}
