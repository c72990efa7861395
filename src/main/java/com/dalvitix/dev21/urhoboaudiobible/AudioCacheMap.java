/*
 * Keeps one CacheItem per uri in insertion order, answering reads with defaults for unknown uris
 * and creating entries on first write. Status changes are the only writes that reach the listener,
 * and it is called after the map's lock is released. The entries are serialized in one field order
 * both to a data stream (writeTo, readFrom) and to a Parcel (writeToParcel, CREATOR), so each pair
 * must change together.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache held by AudioCacheService: uri to CacheItem. It travels to AudioCacheSaver and back
 * from AudioCacheLoader as a Parcelable extra, and they store it with writeTo / readFrom.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so both writers emit entries in the order their uris were first
	 * added and the readers rebuild that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers either hold this map's lock (the synchronized setters) or own a map not yet shared
	 * (readFrom, CREATOR).
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Unknown uris give CacheItem.empty() rather than null; hasItem tells the two cases apart.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.loaded;
	}

	@Override
	public synchronized CacheStatus getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheStatus.NONE;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String uri) {
		String path = getFilePath(uri);
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/** The app's cache directory on external storage, where Context.getExternalCacheDir() points. */
	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvitix.dev21.urhoboaudiobible/cache").getAbsolutePath();
	}

	/** The last segment of the uri, numbered until no file of that name exists. */
	@Override
	public String createFilePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0)
			name = "audio";
		File dir = new File(getCacheDirPath());
		File file = new File(dir, name);
		// If Gen_1.mp3 exists, 1_Gen_1.mp3, 2_Gen_1.mp3 and so on are tried; only existence is
		// checked and no file is created here.
		for (int i = 1; file.exists(); i++)
			file = new File(dir, i + "_" + name);
		return file.getAbsolutePath();
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		// The listener is read under the lock but called outside it, and only when the status
		// really changes.
		CacheListener notify = null;
		synchronized (this) {
			CacheItem item = entry(uri);
			if (item.status != status) {
				item.status = status;
				notify = listener;
			}
		}
		if (notify != null)
			notify.onStatusChanged(uri, status);
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressState(String uri, int progress, CacheStatus status) {
		// These are two separately locked steps, so a reader between them can see the new progress
		// with the old status.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public synchronized void setFilePath(String uri, String filePath) {
		entry(uri).filePath = filePath;
	}

	@Override
	public synchronized void setLoaded(String uri, boolean loaded) {
		entry(uri).loaded = loaded;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/** Writes the entries in the save-file format read by readFrom. */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Layout is count, then per entry uri, path, status name, progress, loaded; readFrom reads
		// the fields in exactly this order.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.uri);
			out.writeUTF(item.filePath);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.loaded);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.entry(in.readUTF());
			item.filePath = in.readUTF();
			// An unknown status name throws IllegalArgumentException, which AudioCacheLoader
			// catches and answers with ERROR.
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.loaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.filePath);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			// The boolean travels as 1 or 0 and is read back as nonzero.
			dest.writeInt(item.loaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = map.entry(source.readString());
				item.filePath = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.loaded = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
