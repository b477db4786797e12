/*
 * Feeds a list view from paged online results. startBrowse resets the list and requests the first
 * page, each getView calls preloadPages to ask for more as the user scrolls, and
 * onDownloadComplete or onDownloadFail ends a request. The loading flag keeps one page request in
 * flight at a time. The change listener gets 1101 when loading starts or when the last item shows
 * while loading, and 1102 when a page completes, fails or a refresh happens.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.download.DownloadListener;
import com.tortevik.download.ScraperException;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.download.BookListTask;
import com.tortevik.reader.download.DownloadErrors;
import com.tortevik.reader.download.DownloadManager;
import com.tortevik.reader.download.Scraper;

import java.util.List;

public final class OnlineBooksAdapter extends BaseBookListAdapter implements DownloadListener {
   private BookListTask bookList;
   private Context context;
   /**
    * Set once the end-of-list toast has been shown, so it appears once per browse.
    */
   private boolean endReached = false;
   private ChangeListener listener;
   private boolean loading = false;
   /**
    * Highest position seen by getView in the current browse. It only grows until startBrowse sets
    * it back to 0.
    */
   private int maxPosition = 0;
   /**
    * Number of pages to keep ready beyond the furthest position, read from
    * "preference_list_prepare_size" (default "3"). A non-numeric value makes the constructor throw
    * NumberFormatException.
    */
   private int prepareSize;
   private Scraper scraper;

   public OnlineBooksAdapter(Context context, ChangeListener listener) {
      this.context = context;
      this.listener = listener;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      this.prepareSize = Integer.parseInt(prefs.getString("preference_list_prepare_size", "3"));
   }

   /**
    * Needs bookList, so startBrowse must run before the first getView. Example with prepareSize 3
    * and a page size of 10: 40 books and maxPosition 20 leave 40-1-20 = 19 items ahead, which is
    * below 3*10 = 30, so the next page is requested.
    */
   private void preloadPages(int position) {
      if(!this.bookList.hasNextPage()) {
         if(!this.endReached) {
            Toast.makeText(this.context, R.string.book_list_eof, Toast.LENGTH_LONG).show();
            this.endReached = true;
         }

      } else {
         if(this.maxPosition < position) {
            this.maxPosition = position;
         }

         // request the next page once the items left after the furthest shown position run short
         if(!this.bookList.hasNoResults() && !this.loading && this.books.size() - 1 - this.maxPosition < this.prepareSize * this.provider.getPageSize() && this.bookList.hasNextPage()) {
            // Set before the request so repeated getView calls cannot queue a second page. It is
            // cleared on complete, fail and refresh, and when no request is made.
            this.loading = true;
            this.bookList.nextPage();
            // nextPage advances the task before this check, so a task moved past its last page
            // sends no request and only clears the loading flag.
            if(!this.bookList.isPastLastPage()) {
               try {
                  Log.d("OnlineBooksListAdapter.prepareRead", "prepare page:" + this.bookList.getCacheKey());
                  DownloadManager.getInstance().downloadResultBooks(this.scraper, this.bookList);
               } catch (ScraperException e) {
                  // A request that fails to start clears the flag so a later getView can retry,
                  // and the error code is shown as a toast.
                  this.loading = false;
                  this.showError(e.getErrorCode());
               }
            } else {
               this.loading = false;
            }
         }

      }
   }

   private void showError(int errorCode) {
      Toast.makeText(this.context, DownloadErrors.getErrorMessage(this.context.getResources(), errorCode), Toast.LENGTH_LONG).show();
   }

   @Override
   public final void removeBook(Book book) {
   }

   @Override
   public final void onAttach() {
      DownloadManager.getInstance().addListener(this);
   }

   @Override
   public final void onDetach() {
      DownloadManager.getInstance().removeListener(this);
   }

   @Override
   public final void onRefresh() {
      // Clears the flag before cancelling so the next getView may request a page again.
      this.loading = false;
      if(this.listener != null) {
         this.listener.onNotifyDataChanged(this, 1102, null);
      }

      DownloadManager.getInstance().cancelSubscribed(this);
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      this.preloadPages(position);
      // At the last item, while a page is still loading, tells the listener 1101 again.
      if(position >= this.books.size() - 1 && this.loading && this.listener != null) {
         this.listener.onNotifyDataChanged(this, 1101, null);
      }

      return super.getView(position, convertView, parent);
   }

   @Override
   public final void onNotifyDataChanged(Object sender, int state, Object args) {
      super.onNotifyDataChanged(sender, state, args);
      // A failed cover (12) is handed on to the listener too, which shows its toast.
      if(state == Book.DATA_CHANGE_BY_THUMB_FAIL && this.listener != null) {
         this.listener.onNotifyDataChanged(sender, state, args);
      }
   }

   @Override
   public final void onDownloadCancel(String key) {
   }

   @Override
   public final void onDownloadComplete(String key, Object result) {
      // Appends the page's results, skipping books already listed. contains uses Book.equals, so
      // repeats are matched by id.
      for (NetBook book : (List<NetBook>) ((BookListTask) result).getResults()) {
         if(!this.books.contains(book)) {
            this.books.add(book);
         }
      }

      this.notifyDataSetChanged();
      this.loading = false;
      // 1102 is held back while the list is still empty and more pages may follow.
      if((this.books.size() != 0 || !this.bookList.hasNextPage()) && this.listener != null) {
         this.listener.onNotifyDataChanged(this, 1102, null);
      }

      // Passing 0 leaves maxPosition as it is, so the check reruns with the larger list and can
      // chain another page at once if the list is still short.
      this.preloadPages(0);
   }

   @Override
   public final void onDownloadFail(String key, int errorCode) {
      this.showError(errorCode);
      this.loading = false;
      if(this.listener != null) {
         this.listener.onNotifyDataChanged(this, 1102, null);
      }

   }

   /**
    * The request is made before the list state is reset. If it throws ScraperException, the
    * previous books and task stay in place and only an error toast appears.
    */
   public final void startBrowse(Scraper scraper, BookListTask task) {
      try {
         this.provider.onDetach();
         DownloadManager.getInstance().cancelSubscribed(this);
         this.scraper = scraper;
         DownloadManager.getInstance().downloadResultBooks(scraper, task);
         this.bookList = task;
         this.endReached = false;
         this.loading = true;
         this.books.clear();
         this.maxPosition = 0;
         this.notifyDataSetInvalidated();
         if(this.listener != null) {
            this.listener.onNotifyDataChanged(this, 1101, null);
         }

         return;
      } catch (ScraperException e) {
         this.showError(e.getErrorCode());
      }
   }

   @Override
   public final boolean subscribed(String key) {
      // Accepts download keys starting with "BROWSE_LIST" or "SEARCH_LIST"; any other key returns
      // false.
      return key.startsWith("BROWSE_LIST") || key.startsWith("SEARCH_LIST");
   }
}
