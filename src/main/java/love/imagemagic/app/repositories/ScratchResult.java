/*
 * Bundle handed to ScratchCallback.onSuccess: the item, its image, mask and blurred background
 * bitmaps, and the item's scratched record if one was stored. Only the record can be replaced
 * after construction. The bitmaps belong to the ItemImageLoader that produced them and become
 * unusable once that loader is released.
 */
package love.imagemagic.app.repositories;

import android.graphics.Bitmap;

import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.repositories.entities.ScratchedRecord;

public class ScratchResult {

    private final Bitmap image;
    private final Bitmap mask;
    private final Bitmap background;
    /**
     * Null when no record was stored for the item.
     */
    private ScratchedRecord record;
    private final Item item;

    ScratchResult(Item item, Bitmap image, Bitmap mask, Bitmap background, ScratchedRecord record) {
        this.image = image;
        this.mask = mask;
        this.background = background;
        this.record = record;
        this.item = item;
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getMask() {
        return mask;
    }

    public ScratchedRecord getRecord() {
        return record;
    }

    public void setRecord(ScratchedRecord record) {
        this.record = record;
    }

    public Item getItem() {
        return item;
    }

    public Bitmap getBackground() {
        return background;
    }
}
