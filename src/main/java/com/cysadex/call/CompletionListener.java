package com.cysadex.call;

/**
 * Listener for a drag-to-complete control: drag started, cancelled or completed.
 */
public interface CompletionListener
{
  void onCompletion();

  void onStart();

  void onCancel();
}
