/**
 * Entity sized from the shared starSprite, drawing through its own copy of it.
 */
public class Star extends Entity
{

    public static ImageSprite starSprite;
    
    public Star()
    {
    	width = starSprite.frameWidth;
        height = starSprite.frameHeight;
        sprite = new ImageSprite(starSprite);
    }
}
