/*
 * Describes one song, or one folder of songs, for display. initData splits a file path into
 * folder, file name, lowercase copies and a folder initial, then fills the display lines from tag
 * fields or from the file name. initFolderData instead shows a folder's last name. Each display
 * setter also writes a line field, so initFolderDataEnd can replace displayLine2 with a song count
 * while displayTitle keeps the title.
 */
package jalrovo.musicFolderPlayer.framework.data.mediafile;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.tools.tools;

import java.util.ArrayList;

public class mediaFileObject {

	public boolean isPlaying		= false;

	public String displayArtist		= "";
	public String displayLine1		= "";
    public String displayTitle		= "";
    public String displayLine2		= "";    
	public String folder 			= "";
	public String filename			= "";
	public String folderLower		= "";
	public String filenameLower		= "";
	public String folderInitials	= "";
	
	public ArrayList<mediaFileObject>	subMediaFiles;
	
	//Tag fields
	public String	artist 		= "";
	public String	title 		= "";
	public String	album		= "";

	public int folderBackgroundId	= 0;
	public int memoryType			= 0;
	
	public String	data			= "";
	
	public int selection			= 0;

	/**
	 * The storage code given here is what databaseManager writes into the type columns.
	 */
	public mediaFileObject(final int pMemoryType) {
		this.memoryType = pMemoryType;
	}

	/**
	 * Expects a folder path that ends in one separator. For "/music/Rock/" the last character is
	 * dropped, and the text after the final "/" gives artist "Rock" and initial "R"; the title
	 * stays empty.
	 */
	public void initFolderData(final String val) {
		this.data = val;
		this.folder = data;
		this.filename = "";
		this.folderLower = folder.toLowerCase();
		this.filenameLower = "";		
		
		if (data.length() >= 2) {
			// artist keeps this trimmed path even when the check below fails, as for "Rock/",
			// which has no earlier "/".
			artist = data.substring(0, data.length()-1);
			int index = artist.lastIndexOf("/");
			if (index != -1 && index < artist.length()-1) {
				artist = artist.substring(index+1);
				title = "";
				
				this.displayArtist = artist;
				this.displayLine1 = artist;
			    this.displayTitle = title;
			    this.displayLine2 = title;			
			    
			    this.folderInitials = artist.substring(0, 1).toUpperCase();			    
			}
		}
	}

	/**
	 * Call this after subMediaFiles is filled. Exactly one entry uses the song string, and any
	 * other count, zero included, uses the songs string, giving for example "(3 " + songs + ")".
	 * It needs dataManager's application context.
	 */
	public void initFolderDataEnd() {
		if (subMediaFiles != null) {
			final dataManager mDatamanager = dataManager.getInstance();
			
			if (subMediaFiles.size() == 1) {
				this.displayLine2 = "(" + subMediaFiles.size() + " " + mDatamanager.mApplicationContext.getString(R.string.song) + ")";	
			} else {
				this.displayLine2 = "(" + subMediaFiles.size() + " " + mDatamanager.mApplicationContext.getString(R.string.songs) + ")";	
			}
		}
	}
		
	/**
	 * For "/music/Rock/song.mp3", folder becomes "/music/Rock/" and filename "song.mp3". A path
	 * with no "/", or one ending in "/", only sets data.
	 */
	public void initData(final String val) {
		this.data = val;

		int index = data.lastIndexOf("/");
		if (index != -1 && index < data.length()-1) {
			
			this.folder = data.substring(0, index+1);
			this.filename = data.substring(index+1);
			
			this.folderLower = folder.toLowerCase();
			this.filenameLower = filename.toLowerCase();
			
			// Tag fields must be set before this call, as databaseManager does, for the tag branch
			// to see them.
			if(dataManager.getInstance().isSetFromTag) {
				setDisplayWithTag();
			} else {
				setDisplayWithFilename();
			}		
			
		    // Takes the first letter of the last folder name, so the example above gives "R"; a file
		    // in the root folder "/" has no folder name and gets no initial.
		    this.folderInitials = folder.substring(0, folder.length()-1);
		    index = folderInitials.lastIndexOf("/");
		    this.folderInitials = folderInitials.substring(index + 1, Math.min(index + 2, folderInitials.length())).toUpperCase();
		}
	}

	/**
	 * If tools.isInBadDico rejects either tag, both display lines fall back to the file name.
	 */
	private void setDisplayWithTag() {
		if (!tools.isInBadDico(title) && !tools.isInBadDico(artist)) {
			setDisplayArtist(artist);
			setDisplayTitle(title);
		} else {
			String[] infos = tools.getInfosFromFileName(filename);
			setDisplayArtist(infos[0]);
			setDisplayTitle(infos[1]);
		}
	}
	
	private void setDisplayWithFilename() {
		String[] infos = tools.getInfosFromFileName(filename);
		setDisplayArtist(infos[0]);
		setDisplayTitle(infos[1]);
	}
	
	private void setDisplayArtist(final String val) {
		this.displayArtist = val;
		this.displayLine1 = val;
	}

	private void setDisplayTitle(final String val) {
		this.displayTitle = val;
		this.displayLine2 = val;
	}
}
