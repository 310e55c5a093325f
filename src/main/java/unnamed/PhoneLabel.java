/*
 * Kinds of phone number with display labels; Custom carries a null label and MD5 shows "Not
 * Available".
 */
package unnamed;

public enum PhoneLabel
{
	Custom(null), Mobile("Cell"), Home("Home"), Work("Work"), iPhone("iPhone"), Android("Android"), Main("Main"), HomeFax(
			"Home Fax"), WorkFax("Work Fax"), Pager("Pager"), Other("Other"), MD5("Not Available");

	public final String label;

	private PhoneLabel(String label2)
	{
		this.label = label2;
	}
}
