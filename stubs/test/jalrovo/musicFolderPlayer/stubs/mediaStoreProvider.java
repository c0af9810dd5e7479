// Stand-in for Android's media provider (MediaStore.Audio.Media), used by the start command and
// the tests under Robolectric, which has no media provider. Register it for the authority "media".
package jalrovo.musicFolderPlayer.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the audio files below musicFolder as MediaStore audio rows. Every query rescans the
 * folder, so a deleted file's row disappears by itself.
 */
public class mediaStoreProvider extends ContentProvider
{
	/** The folder listed; null means the external storage directory. */
	public static File musicFolder = null;

	private static final String[] EXTENSIONS = { ".mp3", ".ogg", ".wav", ".m4a", ".flac" };
	private static final String[] DEFAULT_PROJECTION = { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM };
	private static final Pattern ONE_ARG = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (projection == null)
			projection = DEFAULT_PROJECTION;
		String column = selectedColumn(selection, selectionArgs);

		MatrixCursor cursor = new MatrixCursor(projection);
		ArrayList<File> files = listAudioFiles();
		for (int i = 0; i < files.size(); i++)
		{
			File f = files.get(i);
			String[] tags = readTags(f);
			if ((column != null) && !selectionArgs[0].equals(String.valueOf(value(column, i + 1, f, tags))))
				continue;
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++)
				row[c] = value(projection[c], i + 1, f, tags);
			cursor.addRow(row);
		}
		return cursor;
	}

	/**
	 * Files are not touched: the caller deletes them. "_data=?" counts 1 when the file is gone
	 * or still listed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String column = selectedColumn(selection, selectionArgs);
		if (!MediaStore.Audio.Media.DATA.equals(column))
			return 0;
		File f = new File(selectionArgs[0]);
		return (!f.exists() || listAudioFiles().contains(f)) ? 1 : 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/** The column of a "column=?" selection with one argument, else null. */
	private static String selectedColumn(String selection, String[] selectionArgs)
	{
		if ((selection == null) || (selectionArgs == null) || (selectionArgs.length != 1))
			return null;
		Matcher m = ONE_ARG.matcher(selection);
		return m.matches() ? m.group(1) : null;
	}

	private static Object value(String column, long id, File f, String[] tags)
	{
		if (MediaStore.Audio.Media._ID.equals(column))
			return id;
		if (MediaStore.Audio.Media.DATA.equals(column))
			return f.getAbsolutePath();
		if (MediaStore.Audio.Media.ARTIST.equals(column))
			return tags[0];
		if (MediaStore.Audio.Media.TITLE.equals(column))
			return tags[1];
		if (MediaStore.Audio.Media.ALBUM.equals(column))
			return tags[2];
		return null;
	}

	private static ArrayList<File> listAudioFiles()
	{
		File root = (musicFolder != null) ? musicFolder : Environment.getExternalStorageDirectory();
		ArrayList<File> files = new ArrayList<File>();
		if (root != null)
			walk(root.getAbsoluteFile(), files);
		return files;
	}

	private static void walk(File folder, ArrayList<File> files)
	{
		File[] children = folder.listFiles();
		if (children == null)
			return;
		Arrays.sort(children);
		for (File child : children)
		{
			if (child.isDirectory())
				walk(child, files);
			else if (isAudio(child.getName()))
				files.add(child);
		}
	}

	private static boolean isAudio(String name)
	{
		String lower = name.toLowerCase();
		for (String ext : EXTENSIONS)
		{
			if (lower.endsWith(ext))
				return true;
		}
		return false;
	}

	/**
	 * { artist, title, album } from an ID3v2.3/2.4 tag; a missing value gets what the device's
	 * scanner gives: "<unknown>", the file name without extension, the parent folder's name.
	 */
	private static String[] readTags(File f)
	{
		String[] tags = new String[3];
		try
		{
			readId3v2(f, tags);
		}
		catch (IOException e) {}

		if (tags[0] == null)
			tags[0] = MediaStore.UNKNOWN_STRING;
		if (tags[1] == null)
		{
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			tags[1] = (dot > 0) ? name.substring(0, dot) : name;
		}
		if (tags[2] == null)
			tags[2] = f.getParentFile().getName();
		return tags;
	}

	private static void readId3v2(File f, String[] tags) throws IOException
	{
		RandomAccessFile in = new RandomAccessFile(f, "r");
		try
		{
			byte[] header = new byte[10];
			if ((in.length() < 10) || (in.read(header) != 10))
				return;
			int version = header[3];
			if ((header[0] != 'I') || (header[1] != 'D') || (header[2] != '3') || ((version != 3) && (version != 4)))
				return;
			long end = 10 + syncsafe(header, 6);
			if (end > in.length())
				end = in.length();

			// extended header: plain size without itself (2.3), syncsafe size with itself (2.4)
			if ((header[5] & 0x40) != 0)
			{
				byte[] size = new byte[4];
				in.readFully(size);
				if (version == 3)
					in.seek(in.getFilePointer() + plain(size, 0));
				else
					in.seek(in.getFilePointer() - 4 + syncsafe(size, 0));
			}

			byte[] frame = new byte[10];
			while (in.getFilePointer() + 10 <= end)
			{
				in.readFully(frame);
				if (frame[0] == 0)
					break; // padding
				String id = new String(frame, 0, 4, "ISO-8859-1");
				long size = (version == 4) ? syncsafe(frame, 4) : plain(frame, 4);
				if ((size < 0) || (in.getFilePointer() + size > end))
					break;
				int slot = id.equals("TPE1") ? 0 : id.equals("TIT2") ? 1 : id.equals("TALB") ? 2 : -1;
				if ((slot == -1) || (size < 1))
				{
					in.seek(in.getFilePointer() + size);
					continue;
				}
				byte[] data = new byte[(int) size];
				in.readFully(data);
				String text = decodeText(data);
				if ((text != null) && (text.length() > 0))
					tags[slot] = text;
			}
		}
		finally
		{
			in.close();
		}
	}

	/** Text frame content: encoding byte, then the text; 2.4 lists end at the first NUL. */
	private static String decodeText(byte[] data)
	{
		String charset;
		switch (data[0])
		{
			case 0: charset = "ISO-8859-1"; break;
			case 1: charset = "UTF-16"; break; // with BOM
			case 2: charset = "UTF-16BE"; break;
			case 3: charset = "UTF-8"; break;
			default: return null;
		}
		String text = new String(data, 1, data.length - 1, Charset.forName(charset));
		int nul = text.indexOf('\u0000');
		if (nul != -1)
			text = text.substring(0, nul);
		return text.trim();
	}

	private static long syncsafe(byte[] b, int off)
	{
		return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
	}

	private static long plain(byte[] b, int off)
	{
		return ((long) (b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
