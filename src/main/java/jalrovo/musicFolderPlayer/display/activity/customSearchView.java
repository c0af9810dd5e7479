/*
 * A search view that starts expanded and sends each query typed so far to the storage service's
 * search as the user types. Submitting does nothing more than report the event as handled.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.content.Context;
import android.support.v7.widget.SearchView;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;

public class customSearchView extends SearchView
{
	public customSearchView(Context context)
	{
		super(context);
		
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Shorter queries are ignored, so "ab" starts no search but "abc" does.
				if(newText.length() >= 3)
				{
					dataManager.getInstance().mMainStorageService.doSearch(newText);
				}
				
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return true;
			}
		};
		
		setOnQueryTextListener(queryTextListener);
		setIconifiedByDefault(true);
		setIconified(false);
	}
}
