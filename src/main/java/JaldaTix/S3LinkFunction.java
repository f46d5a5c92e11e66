/*
 * Formatter function that builds an S3 link string from four arguments. getMetadataXml describes
 * the inputs and the output, and execute joins the arguments into the link.
 */
package JaldaTix;

public class S3LinkFunction extends BaseFormatter implements FormatterFunction{
	public String getMetadataXml() {
        return "<rsb:info title='[ rss:attr | s3link(sharedkey, accesskey, bucket, path) ]' desc='Retrieves the link required for S3.'>"
        		+ "<ns prefix=Miscellaneous    name=http://www.contoso.example/formatters/misc />"
        		+ "<input name=sharedkey   desc='The shared key used to access Amazon.' required=true />"
        	    + "<input name=accesskey   desc='The access key used to access Amazon.' required=true />"
        	    + "<input name=bucket      desc='The bucket used to access Amazon.' required=true />"
        	    + "<input name=path        desc='The path within the bucket for your Amazon account.' required=true />"
        	    + "<output desc='The link required for S3.'/>"
        	+ "</rsb:info>";
    }

    @Override
    public String execute(String name, String[] args) throws ConnectorException
    {
    	// Arguments beyond the fourth are ignored.
    	if(args.length < 4) {
    		throw new ConnectorException("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");
    	}
    	// Arguments are inserted without URL encoding: the bucket becomes the host prefix before
    	// .s3.amazonaws.com and the path follows the slash. sharedkey and accesskey fill the
    	// SharedKey and AccessKey query parameters, in that order.
    	return "s3://" + args[2] + ".s3.amazonaws.com/" + args[3] + "?SharedKey=" + args[0] + "&AccessKey=" + args[1];
    }

}
