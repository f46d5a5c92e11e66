/*
 * Fixed settings preset: the constructor applies one configure call, then sets kind.
 */
package JaldaTix;

class CipherBlockSettings extends SettingsBase
{
	public CipherBlockSettings()
	{
		configure(32, 4, false);
		kind = 3;
	}
}
