package com.cysadex.contacts;

/**
 * The contacts part of the engine, handed out by the local binder (ContactsHelper implements it).
 */
public interface ContactsInterface
{
  ContactsHelper getHelper();
}
