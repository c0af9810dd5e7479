/*
 * Callback contract through which the promo animation reports when it starts and when it ends.
 */
package jalrovo.musicFolderPlayer.buy;

public interface promoViewEvents
{
	public void onAnimationBegin();
	public void onAnimationEnd();
}
