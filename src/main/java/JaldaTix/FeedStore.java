/*
 * A single-method contract that receives FeedData to keep.
 */
package JaldaTix;

/**
 * Stores feed data as one named feed.
 */
public interface FeedStore
{
	void store(FeedData data);
}
