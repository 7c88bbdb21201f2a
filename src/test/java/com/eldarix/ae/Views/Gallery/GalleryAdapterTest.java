package com.eldarix.ae.Views.Gallery;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.models.ArticleViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A gallery's entries: picked images are added at the end, a cell's swipe removes its entry, and the
 * component's variable is the list as it is now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryAdapterTest {

    @Test
    public void addedAndRemovedEntriesShowInTheVariable() {
        ArticleViewItem gallery = JsonParseHelper.getGson().fromJson(
                "{\"type\":\"gallery\",\"data\":[{\"img\":\"beach.png\"}]}", ArticleViewItem.class);
        GalleryAdapter adapter = new GalleryAdapter(gallery.data, gallery.placeholder, null);

        adapter.addImageWithName("photo_1700000000");
        assertEquals(2, adapter.getItemCount());
        assertEquals("[{\"img\":\"beach.png\"},{\"img\":\"photo_1700000000\"}]", adapter.getDataAsJsonString());

        assertFalse(adapter.removeItemAt(RecyclerView.NO_POSITION));
        assertFalse(adapter.removeItemAt(2));
        assertTrue(adapter.removeItemAt(0));
        assertEquals("[{\"img\":\"photo_1700000000\"}]", adapter.getDataAsJsonString());

        // a gallery that came without data still takes pictures
        GalleryAdapter empty = new GalleryAdapter(null, null, null);
        assertEquals("[]", empty.getDataAsJsonString());
        empty.addImageWithName("photo_1");
        assertEquals("[{\"img\":\"photo_1\"}]", empty.getDataAsJsonString());
    }
}
