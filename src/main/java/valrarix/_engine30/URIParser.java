/*
 * Splits a URI string by hand into scheme, host, path, query and fragment, then builds a
 * java.net.URI from them. Subclasses can override the process hooks to rewrite each part before
 * the URI is built; parse calls them only when a URIParser instance is passed.
 * getAndroidUriFromURI converts the result to an android.net.Uri using the raw, still-encoded
 * parts. isURIEqual compares two URIs part by part and treats two nulls as equal.
 */
package valrarix._engine30;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class URIParser
{

//------------------------------------------------------------------------------------------------------------------------------------
// URL Parsing

protected String processHost(String host)
{
	return host;
}

protected String processPath(String path)
{
	return path;
}

protected String processQuery(String query)
{
	return query;
}

protected String processFragment(String fragment)
{
	return fragment;
}

/**
 * Parses without any component rewriting.
 */
public static URI parse(String uriString) throws URISyntaxException
{
	return parse(uriString, null);
}

public static URI parse(String uriString, URIParser uriCallbacks) throws URISyntaxException
{
	// The string must contain "://". Without it strings[1] does not exist and an
	// ArrayIndexOutOfBoundsException is thrown.
	String[] strings = uriString.split("://");
	int slashIndex = strings[1].indexOf("/");
	
	String		host = "", path = "", query = "", fragment = "";
	int	queryIndex;
	
	if (slashIndex > -1)
	{
		host = strings[1].substring(0, slashIndex);

		path = strings[1].substring(slashIndex);

		int fragmentIndex = path.indexOf("#");
		
		// When a '#' is present, '?' is searched only after it, not in the path.
		if (fragmentIndex > -1)
		{
			fragment = path.substring(fragmentIndex + 1);
			path = path.substring(0, fragmentIndex);

			// A query may follow the fragment
			queryIndex = fragment.indexOf("?");
			if (queryIndex > -1)
			{
				query = fragment.substring(queryIndex + 1);
				fragment = fragment.substring(0, queryIndex);
			}
		}
		else
		{
			queryIndex = path.indexOf("?");
			if (queryIndex > -1)
			{
				query = path.substring(queryIndex + 1);
				path = path.substring(0, queryIndex);
			}
		}
	}
	else
		host = strings[1];
	
	// Empty parts become null so the URI constructor leaves them out instead of emitting empty
	// components.
	if (TextUtils.isEmpty(path))
		path	= null;
	if (TextUtils.isEmpty(query))
		query	= null;
	if (TextUtils.isEmpty(fragment))
		fragment	= null;
	
	URI	result;
	
	// Port -1 and null user info mean the authority is just the host.
	if (uriCallbacks != null)
		result = new URI(strings[0], null, uriCallbacks.processHost(host), -1, uriCallbacks.processPath(path), uriCallbacks.processQuery(query), uriCallbacks.processFragment(fragment));
	else
		result = new URI(strings[0], null, host, -1, path, query, fragment);
	
	return result;
}

//------------------------------------------------------------------------------------------------------------------------------------
// Android URI

public static Uri getAndroidUriFromURI(URI uri)
{
	Uri	result	= null;
	
	if (uri != null)
	{
		result = new Uri.Builder()
			.scheme(uri.getScheme())
			.encodedAuthority(uri.getRawAuthority())
			.encodedPath(uri.getRawPath())
			.encodedQuery(uri.getRawQuery())
			.encodedFragment(uri.getRawFragment())
			.build();
	}
	
	return result;
}

//------------------------------------------------------------------------------------------------------------------------------------
// URI Matching

public static boolean isURIEqual(URI uri1, URI uri2)
{
	boolean	result = true;

	if (uri1 != null || uri2 != null)
	{
		if (uri1 == null || uri2 == null)
			result = false;
		else if (!TextUtils.equals(uri1.getScheme(), uri2.getScheme()))
			result = false;
		else if (!TextUtils.equals(uri1.getAuthority(), uri2.getAuthority()))
			result = false;
		else if (!TextUtils.equals(uri1.getPath(), uri2.getPath()))
			result = false;
		else if (!TextUtils.equals(uri1.getQuery(), uri2.getQuery()))
			result = false;
		else if (!TextUtils.equals(uri1.getFragment(), uri2.getFragment()))
			result = false;
	}
	
	return result;
}

}
