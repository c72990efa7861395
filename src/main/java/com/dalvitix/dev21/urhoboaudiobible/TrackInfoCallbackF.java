package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Turns the tags a metadata task read into the track info of an item: its title and description,
 * with artist, album and year from the tags. Tags that could not be read give null.
 */
abstract class TrackInfoCallbackF implements MetadataListener {
    private final AudioItem item;

    TrackInfoCallbackF(AudioItem item) {
        this.item = item;
    }

    protected abstract void finishWithResult(AuxInfo info);

    @Override
    public void onMetadata(TrackMetadata metadata) {
        if (metadata == null) {
            finishWithResult(null);
            return;
        }
        finishWithResult(new AuxInfo(new TrackInfo(item.getTitle(), metadata.getArtist(),
                metadata.getAlbum(), metadata.getYear(), "", item.getDescription())));
    }
}
