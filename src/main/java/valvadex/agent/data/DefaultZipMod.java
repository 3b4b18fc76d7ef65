/*
 * ZipMod that reports id 1 and compresses bytes with CompressUtil.doZip.
 */
package valvadex.agent.data;

import valvadex.util.CompressUtil;

public class DefaultZipMod implements ZipMod {
    @Override
    public byte id() {
        return 1;
    }

    @Override
    public byte[] compress(byte[] bytes) {
        return CompressUtil.doZip(bytes);
    }
}
