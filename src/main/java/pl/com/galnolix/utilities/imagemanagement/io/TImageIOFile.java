/*
 * Stores bitmaps as PNG files and reads them back, one file per key, in a directory made from the
 * given cache directory. Every key operation resolves its file as TTools.prepareDir(imagesPath +
 * group) followed by the key. Because of this, setGroup moves all later loads, saves, removals,
 * renames and id listings to another subdirectory, while getGroups looks only at the root.
 * File-system and decoding failures come out as EImageIOException.
 */
package pl.com.galnolix.utilities.imagemanagement.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.imagemanagement.EImageIOException;
import pl.com.galnolix.utilities.imagemanagement.IImageIO;

public class TImageIOFile implements IImageIO<String,Bitmap>{

	/**
	 * Ścieżka do katalogu zawierającego obrazy.
	 */
	private final String imagesPath;

	/**
	 * Subdirectory name used by every key operation; the empty default makes keys resolve directly
	 * in the images directory.
	 */
	private String group = "";

	public TImageIOFile(File cacheDir) {
		imagesPath = TTools.prepareDir(cacheDir.getPath());
		File dir = new File(imagesPath);
		if(!dir.exists())
			dir.mkdirs(); //tworzymy katalog na obrazy
	}


	@Override
	public Bitmap load(String key) throws EImageIOException {
		try {
			File file = new File(TTools.prepareDir(imagesPath + group)+key);
			// A missing file gives null, not an exception; BitmapFactory.decodeFile also returns
			// null for a file it cannot decode.
			if(!file.exists())
				return null;
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch(Throwable t){
			throw new EImageIOException(t.getMessage(),t);
		}
	}

	@Override
	public String save(String key, Bitmap data) throws EImageIOException {
		FileOutputStream stream=null;

		try{
			stream = new FileOutputStream(TTools.prepareDir(imagesPath + group) + key);
			// PNG is lossless, so the quality 100 has no effect; a file already stored under the
			// same key is overwritten.
			data.compress(Bitmap.CompressFormat.PNG, 100 , stream);
		} catch(Throwable t){
			throw new EImageIOException(t.getMessage(),t);
		} finally {
			// The stream is closed even when compress fails, and a failing close is reported as
			// EImageIOException too.
			if(stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					throw new EImageIOException(e.getMessage(),e);
				}
		}
		return key;
	}

	@Override
	public void remove(String param) throws EImageIOException {
		File file = new File(TTools.prepareDir(imagesPath + group)+param);
		// An absent file counts as removed; only a failed delete of an existing file throws.
		if(file.exists() && !file.delete())
			throw new EImageIOException("Cannot delete image: " + param, (Throwable) null);
	}


	@Override
	public void changeId(String oldKey, String newKey) throws EImageIOException {
		try {

			File oldFile = new File(TTools.prepareDir(imagesPath + group)+oldKey);
			File newFile = new File(TTools.prepareDir(imagesPath + group)+newKey);
			// Both names resolve in the current group directory; renameTo returning false becomes
			// an exception.
			if(!oldFile.renameTo(newFile))
				throw new EImageIOException("Cannot rename image " + oldKey + " to " + newKey, (Throwable) null);

		} catch(Throwable t){
			throw new EImageIOException(t.getMessage(),t);
		}
	}

	@Override
	public String[] getIds() throws EImageIOException {
		File itemsDir = new File(TTools.prepareDir(imagesPath + group));
		File[] images = itemsDir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				// Only regular files count as ids, so group subdirectories in the same directory
				// are left out.
				if(pathname.isFile())
					return true;
				return false;
			}
		});
		// listFiles gives null when the directory does not exist or cannot be read.
		if(images == null)
			throw new EImageIOException("Cannot list images: " + itemsDir.getPath(), (Throwable) null);
		String[] names = new String[images.length];
		for(int i=0;i<images.length;i++)
			names[i] = images[i].getName();
		return names;
	}

	@Override
	public void setGroup(String newGroupId) {
		group = newGroupId;
		File f = new File(imagesPath + group);
		if (!f.exists()) {
			// mkdir creates only the last directory level, and this path is imagesPath + group
			// without TTools.prepareDir.
			f.mkdir();
		}
	}


	/**
	 * Zwraca liste grup jaka zawierac powinno archiwum
	 */
	@Override
	public String[] getGroups() {
		File root = new File(imagesPath);
		FileFilter filter = new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return !pathname.isFile();
			}
		};

		File[] directories = root.listFiles(filter );
		// Unlike getIds, a missing or unreadable root gives an empty array instead of an
		// exception.
		if(directories == null) return new String[]{};
		String[] dirs = new String[directories.length];
		for(int i=0; i < directories.length; i++) {
			dirs[i] = directories[i].getName();
		}
		return dirs;
	}
}
