/*
 * Validates one BackupData in two stages. First, an MD5 over the data buffer's backing array must
 * equal the stored backup checksum. Then, if a RestoreTool has been set, the data is restored
 * through it using the shared block handler. Restore failures become SOURCE_CHECKSUM_FAILED or
 * RESTORE_FAILED; any other exception is logged and leaves the result OK.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BlockValidator implements IBlockArchive.IBlockValidator {

    private static final Logger log = Logger.getLogger(BlockValidator.class.getName());

    private RestoreTool restoreTool;
    /**
     * One digest is shared by every call; init at the start of validate resets it.
     */
    private final MD5 md5 = new MD5();
    private final RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(false, true);

    public void setRestoreTool(RestoreTool restoreTool) {
        this.restoreTool = restoreTool;
    }

    @Override
    public IBlockArchive.IBlockValidator.Result validate(BackupData backupData) throws IOException {
        md5.init();
        // array() yields the entire backing array, not only the bytes between position and limit.
        md5.update(backupData.getDataBuffer().array());
        boolean valid = ByteArray.equals(backupData.getBackupChecksum().array(), md5.getValue());
        IBlockArchive.IBlockValidator.Result result;
        if (!valid) {
            result = IBlockArchive.IBlockValidator.Result.BACKUP_CHECKSUM_FAILED;
        } else {
            result = IBlockArchive.IBlockValidator.Result.OK;
            // Without a restore tool, a matching checksum alone gives OK.
            if (restoreTool != null) {
                ByteBuffer buf = backupData.getDataBuffer();
                // Restoring may move the buffer's position, so the finally block puts it back and
                // callers see the buffer as it was.
                int originalPos = buf.position();
                try {
                    restoreTool.restoreBackupData(backupData, blockHandler, false);
                } catch (RestoreTool.BlockChecksumFailedException e) {
                    log.info("BV:: BLOCK RESTORE CHECKSUM ERROR! " + e);
                    result = IBlockArchive.IBlockValidator.Result.SOURCE_CHECKSUM_FAILED;
                } catch (CompressionIOException e) {
                    log.info("BV:: BLOCK RESTORE COMPRESSION ERROR! " + backupData + ", " + e);
                    result = IBlockArchive.IBlockValidator.Result.RESTORE_FAILED;
                } catch (CryptoException e) {
                    log.info("BV:: BLOCK RESTORE CRYPTO ERROR! " + backupData + ", " + e);
                    result = IBlockArchive.IBlockValidator.Result.RESTORE_FAILED;
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception validating block data! " + backupData + ", " + e, e);
                    log.warn(d.getMessage(), d);
                } finally {
                    ((Buffer)buf).position(originalPos);
                }
            }
        }
        return result;
    }
}
