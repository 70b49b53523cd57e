/*
 * Loads album artwork for an ImageView off the UI thread and keeps recent results in a shared
 * in-memory cache keyed by the URI string. loadAlbumArt is the entry point. On a cache hit it
 * applies the drawable at once; otherwise it shows a placeholder and starts an AlbumArtTask. That
 * task decodes a downsampled bitmap through loadBitmapFromUri in the background and falls back to
 * defaultAlbumArt. Its UI-thread step caches the drawable and applies it only if the view's tag
 * still holds the album id the load was started for, so callers must set that Long tag before
 * calling.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.pelvivio.aps.c25k.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class AlbumArtLoader {
	/**
	 * Shared by every load. With LruCache's default entry size of 1, the limit of 32 means at most
	 * 32 URIs, and the least recently used entry is evicted first.
	 */
	private static LruCache<String, Drawable> drawableCache = new LruCache<String, Drawable>(32);

	private static void cacheDrawable(BitmapDrawable drawable, String uri) {
		drawableCache.put(uri, drawable);
	}

	private static Drawable getCachedDrawable(String uri) {
		return drawableCache.get(uri);
	}

	/**
	 * Used when no artwork can be decoded; the cast requires btn_player_sleeve to resolve to a
	 * bitmap drawable.
	 */
	public static Bitmap defaultAlbumArt(Context context) {
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.btn_player_sleeve);

		return bd.getBitmap();
	}

	/**
	 * Appends the numeric album id to the MediaStore album-art path, so each album gets its own
	 * cache key.
	 */
	public static String albumArtUri(long albumId) {
		return "content://media/external/audio/albumart/" + albumId;
	}
	
	/**
	 * Picks the decode subsampling from the bounds read in a first pass, dividing the shorter side
	 * by its requested size. Example: a 600x400 image with a 128x128 target takes the landscape
	 * branch, giving round(400/128) = round(3.125) = 3. A 100x90 image fits and stays at 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height <= reqHeight && width <= reqWidth) {
			inSampleSize = 1;
		} else if (width > height) {
			inSampleSize = Math.round((float) height / reqHeight);
		} else {
			inSampleSize = Math.round((float) width / reqWidth);
		}
		return inSampleSize;
	}
	
	public static Bitmap loadBitmapFromUri(Context context, String uri) {
		Bitmap bm = null;

		if (uri != null && context != null) {
			try {
				// openFileDescriptor can throw FileNotFoundException, IllegalStateException
				ParcelFileDescriptor pfd =
						context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
				if (pfd != null) {
					try {
					FileDescriptor fd = pfd.getFileDescriptor();
					
			        // First decode with inJustDecodeBounds=true to check dimensions
			        final BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inJustDecodeBounds = true;
			        // The return value is ignored because a bounds-only decode allocates no
			        // pixels; only outWidth and outHeight matter for the sizing step.
			        BitmapFactory.decodeFileDescriptor(fd, null, options);

			        // Calculate inSampleSize
			        options.inSampleSize = calculateInSampleSize(options, 128, 128);

			        // Decode bitmap with inSampleSize set
			        options.inJustDecodeBounds = false;
			        options.inDither = true;
			        
			        bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
					} finally {
						// Runs whether decoding succeeded or threw, so the descriptor is released
						// on every path.
						try {
							pfd.close();
						} catch (IOException e) {
							Log.w("MediaArtHelper", "Error closing bitmap file", e);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Each failure, including running out of memory while decoding, is logged and
				// leaves bm null so the caller can fall back to the default art.
				Log.w("MediaArtHelper", "Bitmap file not found");
			} catch (IllegalStateException e) {
				Log.e("MediaArtHelper", "Error decoding bitmap", e);
			} catch (NullPointerException e) {
				Log.e("MediaArtHelper", "Error decoding bitmap", e);
			} catch (OutOfMemoryError e) {
				Log.e("MediaArtHelper", "Error decoding bitmap", e);
			}

		}

		return bm;
	}

	public static class AlbumArtTask extends AsyncTask<Object, Void, Bitmap> {
		private WeakReference<ImageView> t;
		private Long id;
		
		private String uri;
		private Context context;
		
		@Override
		protected Bitmap doInBackground(Object... arg0) {
			// Arguments must arrive in the order context, uri, ImageView, Long id, matching the
			// execute call in loadAlbumArt; any other order or type fails at these casts.
			context = (Context) arg0[0];
			uri = (String) arg0[1];
			// Held weakly so a pending load doesn't keep a discarded view alive.
			t = new WeakReference<ImageView>((ImageView) arg0[2]);
			id = (Long) arg0[3];
			
			Bitmap bm = loadBitmapFromUri(context, uri);

			if (bm == null) {
				bm = defaultAlbumArt(context);
			}

			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				cacheDrawable(null, uri);
			} else {
				// Runs on the UI thread. The drawable is cached before the view check, so a view
				// that was reused for another item still gets it from the cache on its next
				// request.
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result);
				drawable.setFilterBitmap(true);

				cacheDrawable(drawable, uri);
				
				if (t != null) {
					ImageView tv = t.get();
					// only set the image if the view still shows the same item
					if (tv != null && tv.getTag() instanceof Long && ((Long) tv.getTag()).equals(id)) {
						tv.setImageDrawable(drawable);
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	public static AlbumArtTask loadAlbumArt(Context context, String uri,
			ImageView t, long id) {
		// Returns null for missing arguments, for a cache hit and when the executor rejects the
		// task; a task is returned only when a load actually started.
		if (context == null || t == null || uri == null || "".equals(uri)) {
			return null;
		}
		
		Drawable cachedDrawable = getCachedDrawable(uri);
		
		if (cachedDrawable == null) {
			// The placeholder goes only onto a view whose tag matches this id, the same check the
			// task applies later.
			if (t.getTag() instanceof Long && ((Long) t.getTag()).equals(id)) {
				t.setImageResource(R.drawable.ic_cd);
			}
			
			try {
				return (AlbumArtTask) new AlbumArtTask().execute(context, uri, t, id);
			} catch (RejectedExecutionException e) {
				Log.e("DownloadImageTask", "Cannot execute thread");
			}
		} else {
			// A cache hit is applied without the tag check.
			t.setImageDrawable(cachedDrawable);
		}

		return null;
	}
}
