package com.cysadex.contacts;

/**
 * The contacts part of the engine, handed out by the local binder.
 */
public interface ContactsInterface
{
  ContactsHelper getHelper();
}
