package polis.app.callrecorder.recordings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.PhoneContacts;

/**
 * Loads contact photos on a fixed thread pool and hands each result to a Handler. Photos are
 * cached by phone number behind soft references, and a list of strong references limits how many
 * stay alive.
 */
public class DrawableBackgroundDownloader {
	// Global variables
	// Define a max cache size
	public static int MAX_CACHE_SIZE = 40;
	// Store a reference to the cache
	private final Map<String, SoftReference<Drawable>> mCache = new HashMap<String, SoftReference<Drawable>>();
	// Define a list to track the order in which drawables were cached
	private final LinkedList<Drawable> mCacheController = new LinkedList<Drawable>();
	// Store image views to be fetched and their phone numbers in a synchronized map
	// This map is synchronized because it is accessed from several threads
	private final Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	// Define a thread pool size
	public int THREAD_POOL_SIZE = 3;
	// Thread pool running the background photo loads
	private ExecutorService mThreadPool;
	Context context;
	PhoneContacts contact;
	int contactImageWidth;
	int contactImageHeight;

	/**
	 * Every loaded photo is scaled to width by height pixels.
	 */
	public DrawableBackgroundDownloader(Context context, int width, int height) {
		this.context = context;
		contactImageWidth = width;
		contactImageHeight = height;
		contact = new PhoneContacts(context);
		// Set up to create a new thread pool
		mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	}

	/**
	 * The new pool is installed before the old one is stopped, so loads queued from now on still
	 * have a pool. Clearing mImageViews makes results already posted find no phone number, so they
	 * are dropped.
	 */
	public void Reset() {

		ExecutorService oldThreadPool = mThreadPool;
		mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

		// Stop all running threads without waiting for them to die.
		oldThreadPool.shutdownNow();

		// Reset the list for tracking the oldest cached drawable.
		mCacheController.clear();

		// Clear the cache.
		mCache.clear();

		// Clear the view list.
		mImageViews.clear();
	}

	// Load and display a contact image in an ImageView object
	public void loadDrawable(String phoneNumber, ImageView imageView, Drawable placeholder) {

		// Maps the ImageView to its phone number
		mImageViews.put(imageView, phoneNumber);

		// Try to get the drawable from the cache
		Drawable drawable = getDrawableFromCache(phoneNumber);

		// If the drawable was in the cache, display it
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {
			// Otherwise set the placeholder image
			imageView.setImageDrawable(placeholder);
			// and load phone contact photo in the background
			queueJob(phoneNumber, imageView, placeholder);
		}
	}

	// Unmap the ImageView, so a load still pending for it is dropped
	public void cancelLoad(ImageView imageView) {
		mImageViews.remove(imageView);
	}

	// Return a Drawable that corresponds to a key string in the cache
	private Drawable getDrawableFromCache(String phoneNumber) {
		// The soft reference may have been cleared by the garbage collector, so this can return
		// null even though the key is present. Callers treat that as a miss and load again.
		if (mCache.containsKey(phoneNumber)) {
			return mCache.get(phoneNumber).get();
		}

		return null;
	}

	// Store an Drawabe object in the cache
	private synchronized void putDrawableInCache(String phoneNumber, Drawable drawable) {

		// Check the tracking list for the size of the cache. If the list exceeds
		// the maximum number of cached drawable, remove the oldest half.
		int cacheControllerSize = mCacheController.size();
		// With MAX_CACHE_SIZE 40, a list of 41 loses its oldest 20, leaving 21 before the new
		// entry. Only the strong references are dropped; mCache entries stay, and their drawables
		// just become collectable.
		if (cacheControllerSize > MAX_CACHE_SIZE) {
			mCacheController.subList(0, MAX_CACHE_SIZE / 2).clear();
		}

		// Add the new drawable to the end of the tracking list...
		mCacheController.addLast(drawable);

		// ...and add to the cache.
		mCache.put(phoneNumber, new SoftReference<Drawable>(drawable));

	}

	// Load the phone contact photo in the background in a separate thread
	private void queueJob(final String phoneNumber, final ImageView imageView, final Drawable placeholder) {

		/* Create a handler to move the result back to the UI thread */
		final Handler handler = new Handler() {
			// Runs on the thread that created the handler in queueJob, which is the thread calling
			// loadDrawable.
			@Override
			public void handleMessage(Message msg) {

				// Get the phone number for the current ImageView
				String tag = mImageViews.get(imageView);

				// If the phone number is still associated with the visible ImageView
				if (tag != null) {
					// A recycled row may now belong to another number, or be off screen. The
					// result is applied only while the view is still mapped to this number and
					// shown.
					if (tag.equals(phoneNumber) && imageView.isShown()) {

						// If the load was successful
						if (msg.obj != null) {
							// set the image in the ImageView
							imageView.setImageDrawable((Drawable) msg.obj);							
						}
						else
							imageView.setImageDrawable(placeholder);
					}
				}
			}
		};

		// Submit a runnable for execution on a thread managed by the pool
		mThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				
			// Runs on a pool thread. The result is never null, because downloadDrawable starts
			// from the default contact image.
			Drawable drawable = downloadDrawable(phoneNumber);
			// If the ImageView is still in the display
			if (imageView.isShown()) {
				// Create a message for the handler
				Message message = Message.obtain();
				// Set the Message's include the loaded Drawable
				message.obj = drawable;
				Log.d(null, "Item downloaded: " + phoneNumber);
				
				// Send the Message object to the Handler
				handler.sendMessage(message);
			}
			}
		});

	}

	// Load phone contact photo, falling back to the default contact image
	private Drawable downloadDrawable(String phoneNumber) {
		Drawable drawable = context.getResources().getDrawable(R.drawable.contact_photo);		
		contact = new PhoneContacts(context);		
		
		// With no contact photo, the default image from above is returned unchanged.
		Bitmap photo = contact.openPhoto(phoneNumber);
		if (photo != null)
		{
			// Scaled with filtering off, to the size given at construction.
			photo = Bitmap.createScaledBitmap(photo, contactImageWidth, contactImageHeight, false);		 
			drawable = new BitmapDrawable(context.getResources(), photo);
		}

		return drawable;
	}
}
