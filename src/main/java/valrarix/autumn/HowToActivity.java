package valrarix.autumn;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine30.HowToActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// These fields must be assigned before super.onCreate, which reads them while
    	// building the screen.
    	FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
    	IS_FREE_VERSION = VersionDefinition.IS_FREE_VERSION;

    	// The free build shows the free app name and the paid build shows the paid name, switched
    	// only by VersionDefinition.
    	if (IS_FREE_VERSION)
    	{
    		APP_NAME = R.string.app_name;
    	}
    	else
    	{
    		APP_NAME = R.string.app_name_paid;
    	}
    	
        super.onCreate(savedInstanceState);
    }
}
