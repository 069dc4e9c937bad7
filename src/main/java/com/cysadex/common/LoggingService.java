package com.cysadex.common;

import android.app.Service;

/**
 * Base class of the app's services.
 */
public abstract class LoggingService extends Service
{
}
