package jalrovo.musicFolderPlayer.buy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jalrovo.musicFolderPlayer.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a strip of asset frames on its own drawing thread and reports the start and end of the
 * animation to a promoViewEvents listener.
 */
public class promoView extends SurfaceView implements SurfaceHolder.Callback
{
	private String TAG = "promoView";
	
    private promoThread thread;
    private SurfaceHolder holder;
    
    private Context mContext;
    
    private promoViewEvents listener;
    
    private static int ANIMATION_BEGIN = 1;
    private static int ANIMATION_END = 2;
    
    private Bitmap[] promo_bitmaps;
    
    public promoView(Context context, promoViewEvents listener)
    {
        super(context, null);
        
        mContext = context;
        
        // register our interest in hearing about changes to our surface
        holder = getHolder();
        holder.addCallback(this);
        
        this.listener = listener;
        
        setFocusable(true); // make sure we get key events
    }
    
    /**
     * Call this before the surface is created, or surfaceCreated finds no thread and nothing
     * plays. The Handler is built here, so it binds to the calling thread's Looper and listener
     * callbacks run there, not on the drawing thread.
     */
    public void createThread()
	{
		if(thread == null)
			// create the animation loop thread
			thread = new promoThread(holder, mContext, new Handler()
			{
				@Override
				public void handleMessage(Message mess)
				{
					// arg1 carries ANIMATION_BEGIN or ANIMATION_END; any other value is ignored.
					if(mess.arg1 == ANIMATION_BEGIN && listener != null)
						listener.onAnimationBegin();
					
					if(mess.arg1 == ANIMATION_END && listener != null)
						listener.onAnimationEnd();
				}
			});
	}
    
    /* Callback invoked when the Surface has been created and is ready to be used. */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        startAnimation();
    }

	public void startAnimation()
	{
		// start the loop thread
        if(thread != null)
        {
        	// A Thread can be started only once. A second start throws
        	// IllegalThreadStateException, which is swallowed here, so replaying needs stopThread
        	// then createThread first.
        	try
        	{
        		// Frame 0 makes the first update show the hello text and send ANIMATION_BEGIN.
        		thread.currentFrame = 0;
        		
        		thread.setRunning(true);
		        thread.start();
        	}
        	catch(IllegalThreadStateException e)
        	{
        	}
        }
	}
    
    public void pauseAnimation()
	{
    	// jump past the last frame so nothing more is drawn
        if(thread != null)
        {
        	try
        	{
        		// A negative index matches no trigger and no bitmap, so only the background color
        		// is drawn. The index stays negative. The lock is the one the drawing thread
        		// updates under.
        		synchronized(holder)
        		{
        			thread.currentFrame = -10000;
        			thread.current_bitmap = null;
        		}
		        
        		// The thread still runs so the surface gets painted, but the listener hears the
        		// end at once, even when the thread was already running.
        		thread.setRunning(true);
		        thread.start();
        	}
        	catch(IllegalThreadStateException e)
        	{
        	}
	        
	        if(listener != null)
	        	listener.onAnimationEnd();
        }
	}
    
    /* Pause the animation when the window loses focus (e.g. screen lock) */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // STATE_PAUSE also clears mRun, so run() returns after its current pass. That thread
        // cannot be started again.
        if(!hasWindowFocus && thread != null)
		{
        	thread.pause();
		}
    }
    
    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }
    
    public void setScreenSize(int width, int height)
    {
    	// createThread must have run first, or thread is null here.
    	thread.setScreenSize(width, height);
    }
    
    /* Callback invoked when the Surface has been destroyed and must no longer be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again! */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	stopThread();
    }
    
    public void stopThread()
    {
    	// we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        if(thread != null)
        {
	        boolean retry = true;
	        // Clearing mRun lets run() leave its loop. The join is retried on interrupt, and
	        // thread is cleared only after a join succeeds, so the next createThread builds a
	        // fresh thread.
	        thread.setRunning(false);
	        while(retry)
	        {
	            try
	            {
	                thread.join();
	                retry = false;
	                thread = null;
	            }
	            catch(InterruptedException e)
	            {
	            }
	        }
	        
	        // This fires on every stop, even after the animation already sent ANIMATION_END, so
	        // the listener may hear the end twice.
	        if(listener != null)
	        	listener.onAnimationEnd();
        }
    }
    
    
/**** NESTED CLASS ****/	
	class promoThread extends Thread
	{
		/** Whether the animation loop keeps running */
	    private boolean mRun = false;
	    
	    /** Handle to the surface manager object we interact with */
	    private SurfaceHolder mSurfaceHolder;
	    private Handler mHandler;
	    
	    /** Current mode of application: READY to run, RUNNING, or you have PAUSE. */
	    private int mMode;
	    
	    /** Game states */
	    public static final int STATE_PAUSE = 2;
	    public static final int STATE_READY = 3;
	    public static final int STATE_RUNNING = 4;
	    
	    private int bgColor;
	    
	    private Bitmap current_bitmap;
	    
	    private Paint paint;
	    
	    private int textSize = 28;
	    private int textMargin = 15;
	    private String message;
	    
	    private Matrix current_matrix;
	    
	    public boolean ready = false;
	    
	    /**
	     * Milliseconds slept before each frame. 90 ms gives at most about 11 frames per second.
	     */
	    private int update_frequency = 90;
	    
	    private int currentFrame = 0;
	    
	    public promoThread(SurfaceHolder surfaceHolder, Context context, Handler handler)
	    {
	        mSurfaceHolder = surfaceHolder;
	        mContext = context;
	        mHandler = handler;
	        
	        // This decodes all the frames on the thread that calls createThread, before start.
	        initVars();
	        
	        // STATE_RUNNING also sets mRun, so the loop will run once started.
	        setState(STATE_RUNNING);
	    }
	    
	    /** Pause the game loop */
	    public void pause()
	    {
	        synchronized(mSurfaceHolder)
	        {
	            if(mMode == STATE_RUNNING)
	            	setState(STATE_PAUSE);
	        }
	    }
	    
	    /** Main game loop. the canvas must be locked before anything is drawn to it. */
	    @Override
	    public void run()
	    {
	        while(mRun)
	        {
	            if(update_frequency > 0)
	            {
	            	try
					{
						sleep(update_frequency);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
	            }
	            
	            Canvas c = null;
	            try
	            {
	                // lockCanvas can return null while the surface is unavailable. doDraw and the
	                // unlock both skip a null canvas.
	                c = mSurfaceHolder.lockCanvas(null);
	                // This is the same lock pause and setState take, so a mode change never
	                // interleaves with an update and draw.
	                synchronized(mSurfaceHolder)
	                {
	                    if(mMode == STATE_RUNNING)
	                    	updateGame();
	                    
	                    if(ready)
	                    	doDraw(c);
	                }
	            }
	            finally
	            {
	                // do this in a finally so that if an exception is thrown during the above, we don't leave the Surface in an inconsistent state
	                if(c != null)
	                    mSurfaceHolder.unlockCanvasAndPost(c);
	            }
	        }
	    }
	    
	    /** Used to signal the thread whether it should be running or not. Passing true allows the thread to run. Passing false will shut it down if it's already
		 * running. Calling start() after this was most recently called with false will result in an immediate shutdown. */
	    public void setRunning(boolean b)
	    {
	        mRun = b;
	    }
	    
	    /** Sets the current mode of the application. */
	    public void setState(int mMode)
	    {
	        synchronized(mSurfaceHolder)
	        {
	            this.mMode = mMode;
	            if(mMode == STATE_RUNNING)
	            	this.setRunning(true);
	            
	            if(mMode == STATE_PAUSE)
	            	this.setRunning(false);
	        }
	    }
	    
	    /** Resumes from a pause. */
	    public void unpause()
	    {
	        synchronized(mSurfaceHolder)
	        {
	        }
	        setState(STATE_RUNNING);
	    }
	    
	    /** Draws the current frame and message, or the background color when there is no frame */
	    private void doDraw(Canvas canvas)
	    {
	        if(canvas != null)
	        {
	        	if(current_bitmap != null)
	        	{
		        	canvas.drawBitmap(current_bitmap, current_matrix, paint);
		        	// The text baseline is textMargin + textSize; at the default 15 and 28 that is
		        	// 43 px from the top.
		        	if(message != null && message.length() > 0)
		        		canvas.drawText(message, textMargin, textMargin + textSize, paint);
	        	}
	        	else
	        		canvas.drawColor(bgColor);
	        }
	    }
	    
	    /**
	     * Each call advances one frame; a negative index stays as it is. Frames 30 and 47 wait 2 s
	     * and then change the text. After the last frame, ANIMATION_END is sent once.
	     */
	    private void updateGame()
	    {
	    	if(ready)
	    	{
	    		// frames mgmt
	    		if(currentFrame == 0)
		    	{
	    			message = getResources().getString(R.string.promo_hello);
		    		Message mess = new Message();
			        mess.arg1 = promoView.ANIMATION_BEGIN;
			        mHandler.sendMessage(mess);
		    	}
	    		
	    		// The sleep runs while holding the canvas and the mSurfaceHolder lock, so the
	    		// screen stays frozen and pause() and pauseAnimation() block for those 2 s.
	    		if(currentFrame == 30)
		    	{
		    		try
					{
						sleep(2000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
	    			message = getResources().getString(R.string.promo_click);
		    	}
	    		
	    		if(currentFrame == 47)
		    	{
		    		try
					{
						sleep(2000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
	    			message = "";
		    	}
	    		
	    		if(currentFrame >= 0 && currentFrame < promo_bitmaps.length)
		    		current_bitmap = promo_bitmaps[currentFrame];
	    		
	    		if(currentFrame >= 0)
	    			currentFrame++;
	    		// After index 57, the last of 58 frames, the index drops to -10000 and
	    		// current_bitmap is cleared, so later frames show the background.
	    		if(currentFrame >= promo_bitmaps.length)
	    		{
	    			currentFrame = -10000;
	    			current_bitmap = null;
	    			Message mess = new Message();
			        mess.arg1 = promoView.ANIMATION_END;
			        mHandler.sendMessage(mess);
	    		}
	    	}
	    }
	    
	    /**
	     * The ready flag keeps init to one run. promo_bitmaps belongs to the outer view, so frames
	     * decoded once are reused by later threads.
	     */
	    private void initVars()
	    {
	    	if(!ready)
	    	{
	    		ready = true;
	    		System.gc();
	    		
	    		paint = new Paint();
	    		paint.setAntiAlias(false);
	    		paint.setFilterBitmap(false);
	    		paint.setDither(false);
	    		paint.setTextSize(textSize);
	    		paint.setColor(getResources().getColor(R.color.PromoTextColor));
	    		
	    		bgColor = getResources().getColor(R.color.WindowBackgroundColor);
	    		
	    		message = "";
	    		
	    		current_matrix = new Matrix();
	    		
	    		if(promo_bitmaps == null)
	    			promo_bitmaps = loadAnnimation(0, 57, "promo/promo_", ".jpg");
	    	}
	    }
	    
	    public void setScreenSize(int width, int height)
	    {
	    	if(ready)
	    	{
		    	// Sizes scale with width against a 480 px frame, using integer division: at width
		    	// 720, textSize is 42 and textMargin is 22.
		    	textSize = 28 * width / 480;
		    	textMargin = 15 * width / 480;
		    	paint.setTextSize(textSize);
		    	
		    	// source frames are 480x74
		    	current_matrix.setScale((width * 1f) / 480f, (height * 1f) / 74f);
	    	}
	    }
	    
	    /* loads frames "from" to "to", with a leading zero on low frame numbers */
	    private Bitmap[] loadAnnimation(int from, int to, String prefix, String sufix)
	    {
	    	Bitmap[] tab = new Bitmap[(to - from) + 1];
	    	for(int i = from ; i <= to ; i++)
	    	{
	    		String nbr = "";
	    		// Both rules add a single "0", so a range past 100 pads 5 to "05", not "005".
	    		if(to > 10 && from < 10 && i < 10)
	    			nbr = "0";
	    		if(to > 100 && from < 100 && i < 100)
	    			nbr = "0";
	    		
	    		// An asset that fails to load leaves null here, and that frame then draws as
	    		// background color.
	    		tab[i - from] = decodeStream(prefix + nbr + i + sufix);
	    	}
	    			
	    	return tab;
	    }
	    
	    /**
	     * Returns null when the asset is missing or decoding runs out of memory.
	     */
	    private Bitmap decodeStream(String filePath)
	    {
	    	InputStream is = null;
	    	Bitmap bitmap = null;
	    	try
	    	{
	    		is = mContext.getAssets().open(filePath);
	    		bitmap = BitmapFactory.decodeStream(is, null, null);
	    	}
	    	catch(IOException e)
	    	{
	    		e.printStackTrace();
	    	}
	    	catch(OutOfMemoryError e)
	    	{
				e.printStackTrace();
			}
	    	finally
	    	{
	    		if(is != null)
	    			try
	    			{
	    				is.close();
	    			}
	    			catch(IOException e)
	    			{
	    			}
	    	}
	    	return bitmap;
	    }
	}
}
