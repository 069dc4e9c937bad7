/*
 * Declares the account operations the engine hands out: reading, choosing and deleting the stored
 * mailboxes as ContentValues, class-of-service checks, logout and the critical-error upload.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.vm.exceptions.AccountException;

/**
 * The account part of the engine: the stored mailboxes, their class of service and logout.
 */
public interface AccountManagementInterface
{
  void deleteMailbox(long mailboxId);

  ContentValues getCurrentMailbox();

  ContentValues getMailboxData(long mailboxId);

  /**
   * In AccountManagement these checks throw AccountException when the mailbox does not exist.
   */
  boolean isAttendedCallTransferAllowed(long mailboxId) throws AccountException;

  boolean isCallHoldAllowed(long mailboxId) throws AccountException;

  boolean isPushToCellAllowed(long mailboxId) throws AccountException;

  boolean isThreeWayCallingAllowed(long mailboxId) throws AccountException;

  boolean isVoipAllowed(long mailboxId) throws AccountException;

  void logoutAccount(long mailboxId, String reason);

  void setCurrentMailbox(long mailboxId);

  void uploadCriticalErrorToSas(long mailboxId);
}
