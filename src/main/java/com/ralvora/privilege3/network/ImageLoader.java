/*
 * Loads images for list rows on background threads and hands them to the UI thread, showing a
 * fallback text view when there is nothing to display. Each queueImageRequest call builds an
 * ImageRequest and starts a new thread for it; there is no shared queue. A bitmap is looked up
 * first in a process-wide LruCache keyed by cacheName, then in a file of that name in the
 * activity's cache directory, and only then downloaded, after which it is stored in both. The
 * ImageView's tag must hold the row position as an Integer, because the request compares it before
 * loading and again before setting the bitmap.
 */
package com.ralvora.privilege3.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
	/**
	 * Shared by every request and created lazily by initCache; keyed by cacheName and weighed in
	 * kilobytes.
	 */
	static LruCache<String, Bitmap> bitmapCache;

	public static void initCache() {
		if (bitmapCache == null) {
			// The limit is one eighth of the VM's maximum heap, in kilobytes: a 256 MB heap gives
			// 262144 / 8 = 32768 KB.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 8;
			bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Each entry weighs its pixel bytes in KB, the same unit as the limit; a
					// 100x100 ARGB_8888 bitmap (40000 bytes) counts as 39.
					return bitmap.getByteCount() / 1024;
				}
			};
		}
	}

	/**
	 * Passing -1 for width and height makes the request skip the final fit-to-box step.
	 */
	public static void queueImageRequest(Activity activity, ImageView imageView, TextView textView, int position, String imageUrl, String cacheName) {
		ImageRequest request = new ImageRequest(activity, imageView, textView, position, imageUrl, cacheName, -1, -1);
		request.start();
	}

	public static void queueImageRequest(Activity activity, ImageView imageView, TextView textView, int position, String imageUrl, String cacheName, int width, int height) {
		ImageRequest request = new ImageRequest(activity, imageView, textView, position, imageUrl, cacheName, width, height);
		request.start();
	}

	/**
	 * The activity and views are held weakly so the worker thread does not keep a finished screen
	 * or recycled row reachable.
	 */
	static class ImageRequest {
		WeakReference<Activity> activity;
		WeakReference<ImageView> imageView;
		WeakReference<TextView> textView;
		/**
		 * Compared with the ImageView's Integer tag to detect that the view now belongs to another
		 * row.
		 */
		int position;
		String imageUrl;
		String cacheName;
		/**
		 * Target box for the final scale; a height of -1 means no fitting.
		 */
		int width, height;

		public ImageRequest(Activity activity, ImageView imageView, TextView textView, int position, String imageUrl, String cacheName, int width, int height) {
			this.activity = new WeakReference<>(activity);
			this.imageView = new WeakReference<>(imageView);
			this.textView = new WeakReference<>(textView);
			this.position = position;
			this.imageUrl = imageUrl;
			this.cacheName = cacheName;
			this.width = width;
			this.height = height;
		}

		public void start() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// With no URL there is nothing to fetch, so only the fallback text is shown.
					if (imageUrl == null) {
						activity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (textView != null && textView.get() != null) {
									textView.get().setVisibility(View.VISIBLE);
								}
							}
						});
						return;
					}


					try {
						// Parsed before the view checks, so a malformed URL ends the thread in the
						// outer catch without touching any view.
						URL url = new URL(imageUrl);

						if (imageView == null) {
							activity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (textView != null && textView.get() != null) {
										textView.get().setVisibility(View.VISIBLE);
									}
								}
							});
							return;
						}
						ImageView iv = imageView.get();
						// The view was recycled for another position: show the fallback text instead
						if (iv == null || (Integer) iv.getTag() != position) {
							activity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (textView != null && textView.get() != null) {
										textView.get().setVisibility(View.VISIBLE);
									}
								}
							});
							return;

						}

						// Makes sure the cache exists even if no caller ran initCache first.
						initCache();

						Bitmap bitmap = null;

						if (cacheName != null) {
							bitmap = bitmapCache.get(cacheName);
						}

						try {
							// Second tier is the disk copy written by an earlier download with the
							// same cacheName; any read error is swallowed and the network is tried
							// instead.
							if (bitmap == null && activity.get() != null && cacheName != null) {
								File cacheDir = activity.get().getCacheDir();
								File cacheFile = new File(cacheDir, cacheName);

								if (cacheFile.exists()) {
									FileInputStream fis = new FileInputStream(cacheFile);
									bitmap = BitmapFactory.decodeStream(fis);
									fis.close();

									// Promotes the decoded file into memory so later requests skip
									// the disk.
									bitmapCache.put(cacheName, bitmap);
								}
							}
						} catch (Exception e) {
						}

						if (bitmap == null) {
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							connection.setConnectTimeout(15000);
							connection.setReadTimeout(15000);
							connection.setDoInput(true);
							connection.connect();

							bitmap = BitmapFactory.decodeStream(connection.getInputStream());
							connection.disconnect();

							// Downloads taller than 500 px are scaled to 500 px high, keeping the
							// aspect ratio: 1000x2000 gives a ratio of 4, so the result is
							// 250x500.
							if (bitmap.getHeight() > 500) {
								int w = bitmap.getWidth();
								float ratio = (float) bitmap.getHeight() / (float) 500;
								bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) w / ratio), 500, false);
							}

							if (cacheName != null) {
								// The already-scaled bitmap is what gets cached, in memory and on
								// disk.
								bitmapCache.put(cacheName, bitmap);
							}

							try {
								if (bitmap != null && activity.get() != null) {
									File cacheDir = activity.get().getCacheDir();
									File cacheFile = new File(cacheDir, cacheName);
									// An existing file is left untouched; new copies are lossless
									// PNG, for which the quality argument is ignored.
									if (!cacheFile.exists()) {
										cacheFile.createNewFile();
										FileOutputStream stream = new FileOutputStream(cacheFile);
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
										stream.close();
									}
								}
							} catch (Exception e) {
							}
						}

						// Fits the bitmap inside width x height using the smaller scale factor:
						// 200x100 into 100x100 gives rw 0.5 and rh 1, so 100x50. Only height is
						// tested, so callers pass both sizes together.
						if (height != -1) {
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();

							float rw = (float) width / (float) w;
							float rh = (float) height / (float) h;

							int he = height;
							int we = width;

							if (rw < rh) {
								he = (int) ((float) h * rw);
							} else {
								we = (int) ((float) w * rh);
							}

							bitmap = Bitmap.createScaledBitmap(bitmap, we, he, false);
						}

						final Bitmap finalBm = bitmap;
						// The tag is checked again on the UI thread because the row may have been
						// rebound during the load; a stale bitmap is dropped.
						activity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (imageView != null) {
										ImageView iv = imageView.get();
										if (iv != null && (Integer) iv.getTag() == position) {
											iv.setImageBitmap(finalBm);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
