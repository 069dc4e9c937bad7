package com.cysadex.settings.frontend;

/**
 * The settings screen used as the main screen of a VoWiFi-only client.
 */
public class StandaloneSettingsActivity extends SettingsActivity
{
}
