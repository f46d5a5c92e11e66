/*
 * Copies feed data into a Record when built, and getData copies it back into a fresh FeedData;
 * setFromStore only records a flag.
 */
package JaldaTix;

/**
 * A copy of a feed's values as a Record; getData gives its values back as feed data to store.
 */
public class FeedRecord extends Record
{
	private boolean fromStore = false;

	public FeedRecord(FeedData data)
	{
		addAll(data);
	}

	public void setFromStore(boolean fromStore)
	{
		this.fromStore = fromStore;
	}

	public FeedData getData()
	{
		FeedData data = new FeedData();
		data.addAll(this);
		return data;
	}
}
