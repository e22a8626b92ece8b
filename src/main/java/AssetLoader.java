/**
 * Resource loader. Composite resources are resolved via refTable into a
 * primary resource and an optional mask that is composited onto it.
 */
public final class AssetLoader {

    public static byte[] load(int inChunkId) {
        // Only type-6 composite ids with a zero subtype go through the reference table; all others
        // are read directly.
        if ((inChunkId & 0x1F000000) == 0x06000000) {
            int idx = inChunkId & 0x7FFF;
            if ((inChunkId & 0x00FF0000) == 0x00000000) {
                int primaryChunkId = ResourceIO.refTable[idx];
                // The mask reference sits two entries after the primary; the primary is loaded
                // recursively, the mask read raw.
                int maskChunkId = ResourceIO.refTable[idx + 2];
                byte[] primaryData = load(primaryChunkId);
                byte[] maskData = ResourceIO.read(maskChunkId);
                if (maskData == null) {
                    return primaryData;
                } else {
                    return Compositor.composite(primaryData, maskData);
                }
            }
        }
        return ResourceIO.read(inChunkId);
    }
}
