/*
 * Backs up one file version and acts as the block handler for its delta stream. executeSave picks
 * a path by object kind. Regular and resource files are streamed through a DeltaBlockOutputStream,
 * symlink contents become one block, and any other object gets only a checksum of its path.
 * Metadata bytes are then saved as their own block, and everything is recorded as new VersionData.
 * Callbacks from the stream and queued BackupDataTasks come back through handleNewBlock,
 * handleExistingBlock and processBackupDataTask, which compress and encrypt block bytes using
 * flags and a cipher code fixed at construction.
 */
package com.renrilin.backup.handler;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves delta blocks for a FileTodo.
 * 
 */
public final class BackupHandler implements IDeltaBlockStreamHandler {

    /**
     * Trace output is gated through finer(), and messages go through msg() so each line names this
     * handler.
     */
    private static final Logger log = LoggerFactory.getLogger(BackupHandler.class.getName());

    /**
     * Result of executeSave: the new version's data plus the stats taken from the DeltaBlockResult
     * that produced it.
     */
    public final static class SaveResult {
        public final VersionData versionData;
        public final DeltaBlockStats deltaStats;
        public SaveResult(VersionData versionData, DeltaBlockStats deltaStats) {
            this.versionData = versionData;
            this.deltaStats = deltaStats;
        };
    };

    /**
     * Return value of saveSpecialData: the block number used, whether reused or newly allocated,
     * plus the MD5 of the saved bytes, which saveSymlink reuses as the file checksum.
     */
    private static final class BlockNumChecksumPair {
        final long blockNumber;
        final MD5Value strongChecksum;
        public BlockNumChecksumPair(long blockNumber, MD5Value strongChecksum) {
            this.blockNumber = blockNumber;
            this.strongChecksum = strongChecksum;
        };
    };

    private final Stopwatch stopwatch = new Stopwatch();

    private final BackupEnv env;
    private final Long backupSetId;
    private final Control control;
    private final SecureFileVersion secureFileVersion;
    private final IBackupRule rule;

    /**
     * Read once from the backup target; it feeds both the compression decision here and the
     * rolling decision in saveFile.
     */
    private final boolean hostedCloud;
    /**
     * Fixed per handler from the backup set config; processBackupDataTask reads it for every block
     * instead of consulting the config again.
     */
    private final boolean compressionEnabled;
    private final boolean encryptionEnabled;

    /**
     * Chosen from the license at construction, and also written into each encrypted block's type
     * byte.
     */
    private final BackupCiphers.CipherCode cipherCode;

    // Current DeltaBlockStream; closed by close() while it is active.
    private DeltaBlockOutputStream deltaBlockStream;

    public BackupHandler(BackupEnv env, Long backupSetId, Control control, SecureFileVersion secureFileVersion, IBackupRule rule)
        throws IOException
    {
        this.env = env;
        this.backupSetId = backupSetId;
        this.control = control;
        this.secureFileVersion = secureFileVersion;
        this.rule = rule;

        // The control is checked before any configuration is read.
        this.control.check();

        this.hostedCloud = this.env.getBackupTarget().isHostedCloud();
        TargetBackupManager bm = this.env.getBackupTarget().getBackupManager();
        BackupConfig config = bm.getConfig();
        // backupSetId must name a set in the config, because the following lines dereference this
        // lookup result directly.
        BackupSetConfig backupSetConfig = config.backupSets.get(backupSetId);
        boolean iAmNear = this.env.isNear();

        Compression compression = backupSetConfig.compression.get();
        this.compressionEnabled = isCompressionEnabled(hostedCloud, iAmNear, compression);

        this.encryptionEnabled = backupSetConfig.encryptionEnabled.getValue();

        // The config argument is passed in, but only the license affects the chosen code.
        this.cipherCode = getCipherCode(config, bm.getLicense());
    }

    /**
     * Starts from BLOWFISH_448 and drops to BLOWFISH_128 only when a license exists and lacks
     * HIGH_ENCRYPTION. A null license keeps 448 and logs a warning.
     */
    private BackupCiphers.CipherCode getCipherCode(BackupConfig config, ILicense lic) {
        BackupCiphers.CipherCode code = BackupCiphers.CipherCode.BLOWFISH_448;
        if (lic != null) {
            boolean highEncryption = lic.isAuthorized(C42PermissionBackup.Backup.HIGH_ENCRYPTION);
            if (!highEncryption) {
                code = BackupCiphers.CipherCode.BLOWFISH_128;
            }
        } else {
            log.warn(msg("License is NULL when getting cipher code!"));
        }
        return code;
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    /**
     * deltaBlockStream is set only by saveFile, so this does nothing for symlinks, other objects
     * or metadata-only saves.
     */
    public void close() {
        if (this.deltaBlockStream != null) {
            this.deltaBlockStream.close();
        }
    }

    /**
     * ON always enables. OFF disables outright on a non-hosted target. Otherwise compression is
     * disabled only for near targets. For example, OFF with hostedCloud=true and near=false gives
     * true, and the same with near=true gives false.
     */
    public static boolean isCompressionEnabled(boolean hostedCloud, boolean near, Compression compression) {
        boolean enabled = true;

        if (!Compression.ON.equals(compression)) {
            if (!hostedCloud && Compression.OFF.equals(compression)) {
                // Compression is turned OFF in this config
                enabled = false;
            } else {
                if (near) {
                    // Compression for Near (very fast) is OFF in this config
                    enabled = false;
                }
            }
        } else {
            // Compression is FORCED on. 
        }

        return enabled;
    }

    /**
     * Order matters: file data is saved first, then metadata, then version data is built from both
     * results.
     */
    public SaveResult executeSave(IDeltaBlocksContext dBContext) throws CryptoException, IOException, MessageException {
        DeltaBlockResult deltaBlockResult;
        FileTodo fileTodo = (FileTodo) dBContext.getData();
        BackupFile backupFile = fileTodo.getBackupFile();

        File sourceFile = getSourceFile(backupFile);

        if (backupFile.isFile() || backupFile.isResourceFile()) {
            // Normal File
            deltaBlockResult = saveFile(fileTodo, dBContext, backupFile, sourceFile);
        } else if (backupFile.isSymlink()) {
            // Symlink
            deltaBlockResult = saveSymlink(fileTodo, sourceFile);
        } else {
            // TODO: Handle other source objects here.

            // Other source objects get a delta result that is the checksum of the path. 
            MD5 md5 = new MD5();
            // The version checksum of a non-file, non-symlink object depends only on its path
            // string.
            md5.update(sourceFile.getPath());
            MD5Value md5Value = new MD5Value(md5.getValue());
            // An empty block list, so the version stores no data blocks for such objects.
            deltaBlockResult = new DeltaBlockResult(new ArrayList<Long>(), md5Value, null, null);
        }

        BlockNumChecksumPair metaDataResult = null;
        // Resource files carry no metadata block of their own; metadataBlockNumber stays -1 for
        // them.
        if (!backupFile.isResourceFile()) {
            // Save metadata stuff for normal files, symlinks, etc... 
            metaDataResult = saveMetadata(fileTodo, sourceFile);
        }

        // -1 marks "no metadata block" when metadata was skipped or unavailable.
        long metadataBlockNumber = metaDataResult != null ? metaDataResult.blockNumber : -1;

        // Passed to newVersionData as the refresh flag for the block list.
        final boolean refresh = fileTodo.getFileTodoIndex().isStateRefresh();

        VersionData versionData = buildVersionData(env.getManifest(), deltaBlockResult, metadataBlockNumber, refresh);

        return new SaveResult(versionData, deltaBlockResult.getDeltaStats());

    }

    private DeltaBlockResult saveFile(FileTodo fileTodo, IDeltaBlocksContext dBContext,
        BackupFile backupFile, File sourceFile) throws CryptoException, IOException, MessageException
    {
        DeltaBlockResult deltaBlockResult;

        // DeltaBlocks are run for normal files.
        Stopwatch st = new Stopwatch();

        if (finer()) {
            log.trace(msg("Start building block todo list."));
        }

        FileManifest fmf = env.getManifest().getFileManifest();
        // History is looked up by file id; its latest block list seeds the existing-block matching
        // below.
        FileHistory fileHistory = fmf.getFileHistory(backupFile.getFileId());
        // The history is given the queue's throttler as its control before it is read.
        fileHistory.setControl(env.getBackupQueue().getThrottlerInstance());
        VersionData lastVersionData = fileHistory.getLastVersionData();

        long[] latestBlockList = fileHistory.getLatestBlockList();

        // Metadata-only saves reuse the last version's blocks and checksums unchanged. This path
        // dereferences lastVersionData, so it requires the file to already have history.
        if (fileTodo.getFileTodoIndex().isStateMetadataOnly()) {
            // No data has changed. Just send the metadata... 
            // Reuse the latest blocks and checksums of the last version.

            deltaBlockResult = new DeltaBlockResult(Arrays.asList(ArrayUtils.toObject(latestBlockList)),
                lastVersionData.getSourceChecksum(), lastVersionData.getSourceBlocksChecksum(), null);
        } else {
            // Only a file with no version yet looks for a history stored under its legacy id.
            if (lastVersionData == null) {
                // No history for this file yet; try the blocks of a file history stored under the legacy file id.
                try {
                    FileId legacyFileId = FileId.getFileIdLegacy(backupFile.getSourcePath());
                    FileManifest.FileManifestEntry legacyEntry = fmf.getEntry(legacyFileId);
                    if (legacyEntry != null && !legacyEntry.isRemoved()) {
                        FileHistory legacyFileHistory = fmf.getFileHistory(legacyEntry
                            .getFileHistoryPointer());

                        // Legacy blocks become candidates for reuse, but newFile below stays true
                        // because lastVersionData is still null.
                        latestBlockList = legacyFileHistory.getLatestBlockList();

                        log.debug(msg("Found legacy file history for " + backupFile));
                    }
                } catch (Throwable e) {
                    DebugException d = new DebugException(msg("Exception getting legacy blocks, IGNORING! "
                        + backupFile + ", " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }

            // ExistingBlocks always receives an array, even when no history was found.
            if (latestBlockList == null) {
                latestBlockList = new long[0];
            }

            BlockLookupCache cache = env.getManifest().getBlockLookupCache();
            // Prior block numbers let the stream recognise unchanged blocks and report them
            // through handleExistingBlock rather than storing them again.
            ExistingBlocks existingBlocks = new ExistingBlocks(cache, latestBlockList);

            BackupConfig config = env.getBackupTarget().getBackupManager().getConfig();
            BackupSetConfig backupSetConfig = config.backupSets.get(this.backupSetId);
            boolean iAmNear = this.env.isNear();

            DataDeDuplication dataDeDuplication = backupSetConfig.dataDeDuplication.get();
            long autoMaxFileSize = backupSetConfig.dataDeDupAutoMaxFileSize.getValue();
            long autoMaxFileSizeForWan = backupSetConfig.dataDeDupAutoMaxFileSizeForWan.getValue();

            boolean newFile = lastVersionData == null;
            // The size comes from the recorded version length, not from a fresh read of the file
            // on disk.
            long fileSize = this.secureFileVersion.getVersion().getSourceLength();
            // The rule's isCompressed() means the data is worth compressing, so its negation marks
            // data that is already compressed.
            boolean noCompressFile = !this.rule.isCompressed();
            boolean rollingEnabled = isRollingEnabled(this.hostedCloud, iAmNear, dataDeDuplication,
                autoMaxFileSize, autoMaxFileSizeForWan, newFile, fileSize, noCompressFile);

            BlockSizes blockSizes = this.rule.getBlockSizes(config, fileSize);

            if (finer()) {
                log.trace(msg("Start streaming... rollingEnabled=" + rollingEnabled + ", hostedCloud="
                    + hostedCloud + ", near=" + iAmNear + ", dedup=" + dataDeDuplication + ", newFile="
                    + newFile + ", fileSize=" + fileSize + ", autoMaxFileSize=" + autoMaxFileSize
                    + ", autoMaxFileSizeForWan=" + autoMaxFileSizeForWan + ", noCompressFile="
                    + noCompressFile + ", blockSizes=" + blockSizes + ", sourceFile=" + sourceFile));
            }

            // Passing this as the handler routes new and existing block callbacks back into this
            // class. Keeping the stream in a field lets close() release it if streaming fails.
            this.deltaBlockStream = new DeltaBlockOutputStream(cache, blockSizes, this, dBContext,
                existingBlocks, rollingEnabled, env.getDeltaBuffer());

            streamFile(sourceFile, deltaBlockStream);
            // finish() yields the block list and checksums, and must run before the stream is
            // closed.
            deltaBlockResult = deltaBlockStream.finish();
            this.deltaBlockStream.close();

            if (finer()) {
                log.trace(msg("Done processing blocks. time(ms)=" + st.stop() + ", #blocks="
                    + deltaBlockResult.getBlockNumbers().size()));
            }
        }
        return deltaBlockResult;
    }

    /**
     * Rolling check blocks will be used for generating delta block lists only if all of the specified
     * rules are satisfied.
     */
    public final static boolean isRollingEnabled(boolean hostedCloud, boolean near,
        DataDeDuplication dataDeDuplication, long autoMaxFileSize, long autoMaxFileSizeForWan,
        boolean newFile, long fileSize, boolean noCompressFile)
    {
        // Rules are tried in order, so FULL dedup wins even for already-compressed files. Near
        // example: not FULL, compressible, newFile=false, autoMaxFileSize=10, fileSize=10 gives
        // 10>=10, so rolling is false. On other targets, autoMaxFileSizeForWan=0 never disables
        // rolling by size.
        boolean rolling = true;

        if (DataDeDuplication.FULL.equals(dataDeDuplication)) {
            // Rolling is FORCED on.
        } else if (!hostedCloud && DataDeDuplication.MINIMAL.equals(dataDeDuplication)) {
            // If not hosted cloud and dedup == minimal, then rolling is DISABLED. 
            rolling = false;
        } else if (noCompressFile) {
            // If file is already compressed (noCompressFile==true), rolling is DISABLED 
            // because rolling checksums on compressed data are not helpful.
            rolling = false;
        } else if (near) {
            // For near targets, rolling is DISABLED on new files and for 
            // files that are too big.
            if (newFile || fileSize >= autoMaxFileSize) {
                rolling = false;
            }
        } else {
            // For other targets rolling is DISABLED *only* for files that are too big.
            // In this case, any file that is a new file will still do a delta block backup.
            if (autoMaxFileSizeForWan > 0 && fileSize >= autoMaxFileSizeForWan) {
                rolling = false;
            }
        }

        return rolling;

    }

    /**
     * The recorded source length is passed along to the lookup of the file to read.
     */
    private File getSourceFile(BackupFile backupFile) {
        File sourceFile = backupFile.getSourceFile(this.secureFileVersion.getVersion()
            .getSourceLength());
        return sourceFile;

    }

    /**
     * Reads the file in env's shared read buffer and feeds every chunk to the delta stream. The
     * control must be a BackupQueue.SaveControl, or the cast throws.
     */
    private final void streamFile(File file, DeltaBlockOutputStream deltaBlockStream)
        throws IOException
    {
        byte[] buf = env.getReadBuffer();
        FileInputStream io = null;
        try {
            Control control = this.control;
            Duration readDuration = ((BackupQueue.SaveControl) this.control).getReadDuration();

            io = new FileInputStream(file);

            // The timer is reset after each write, so readDuration counts only the time spent
            // inside read().
            long start = System.currentTimeMillis();
            // read() returns -1 at end of stream. Every non-negative count, zero included, is
            // written through.
            for (int bytesRead; (bytesRead = io.read(buf)) > -1;) {
                readDuration.addTimeAndBytes(System.currentTimeMillis() - start, bytesRead);
                // The control is checked between chunks, so a long file can be interrupted partway
                // through.
                control.check();
                deltaBlockStream.write(buf, 0, bytesRead);
                start = System.currentTimeMillis();
            }
        }
        finally {
            // Runs whether or not reading or writing threw.
            IOUtil.close(io);
        }
        if (finer()) {
            log.trace("*** NOT ENOUGH DATA COUNT: " + deltaBlockStream.notEnoughDataCount);
            log.trace("*** COMPACT COUNT: " + deltaBlockStream.compactCount);
        }
    }

    /**
     * Returns the block for this metadata, if available.
     */
    private final BlockNumChecksumPair saveMetadata(FileTodo fileTodo, File sourceFile)
        throws IOException, CryptoException
    {
        // Metadata bytes are stored like symlink contents, as one deduplicated special block. Null
        // bytes mean no block, and the caller records -1.
        byte[] bytes = MetadataServices.getInstance().getMetadataBytes(sourceFile);
        BlockNumChecksumPair pair;
        if (bytes != null) {
            pair = saveSpecialData(fileTodo, bytes);
        } else {
            log.trace(msg("No metadata bytes for " + sourceFile));
            pair = null;
        }

        return pair;
    }

    /**
     * Writes the symlink contents in a new block.
     */
    private final DeltaBlockResult saveSymlink(FileTodo fileTodo, File sourceFile)
        throws IOException, CryptoException
    {
        // Holds at most one block, the link target text.
        List<Long> blocks = new ArrayList<Long>();

        String linkContents = PosixFileCommands.readlink(sourceFile);
        BlockNumChecksumPair pair;

        // When the link cannot be read, the version has no blocks, and the checksum is taken from
        // the source file instead.
        if (linkContents != null) {
            byte[] bytes = Utf8.getBytes(linkContents);
            pair = saveSpecialData(fileTodo, bytes);
        } else {
            // The link could not be read; fall back to the file checksum below.
            log.trace(msg("No symlink contents for " + sourceFile));
            pair = null;
        }

        MD5Value sourceBlocksChecksum = null;
        MD5Value checksum;
        if (pair != null) {
            blocks.add(pair.blockNumber);
            checksum = pair.strongChecksum;
            // Mirrors a blocks checksum for the single block: the MD5 of that block's MD5 bytes.
            sourceBlocksChecksum = new MD5Value(MD5.generateChecksum(pair.strongChecksum.array()));
        } else {
            // Generate file checksum
            checksum = FileUtility.generateFileChecksum(sourceFile);
        }

        DeltaBlockResult deltaBlockResult = new DeltaBlockResult(blocks, checksum,
            sourceBlocksChecksum, null);

        return deltaBlockResult;
    }

    /**
     * Deduplicates small whole-buffer data. The cheap weak checksum is tested first, and only on a
     * hit is the strong MD5 compared. A result of -1 means no match, so a new block is allocated
     * and queued.
     */
    private final BlockNumChecksumPair saveSpecialData(FileTodo fileTodo, byte[] data)
        throws IOException, CryptoException
    {
        int sourceLen = data.length;
        int weakChecksum = RollingChecksum.calculate(data);
        MD5Value strongChecksum = new MD5Value(MD5.generateChecksum(data));

        long blockNumber = -1;
        BlockLookupCache blockCache = env.getManifest().getBlockLookupCache();
        if (blockCache.containsWeak(weakChecksum, sourceLen)) {
            blockNumber = blockCache.getMatchingBlock(weakChecksum, strongChecksum, sourceLen);
        }

        BlockNumChecksumPair pair;
        if (blockNumber > -1) {
            // A matching block exists already; reuse it.
            if (finer()) {
                log.trace("saveBlock: Found existing block: " + blockNumber);
            }

            pair = new BlockNumChecksumPair(blockNumber, strongChecksum);
        } else {
            // No matching block exists, add a new one
            ByteBuffer bytes = ByteBuffer.wrap(data);
            int sourceLength = bytes.remaining();
            SourceBlock block = new SourceBlock(sourceLength, weakChecksum, strongChecksum);
            // specialData=true makes processBackupDataTask compress this block whenever
            // compression is enabled, whatever the rule says.
            blockNumber = addNewBlock(fileTodo, bytes, block, true);

            // Cached right away so identical data saved later in the same run reuses this block
            // number.
            blockCache.addToCache(blockNumber, sourceLength, weakChecksum, strongChecksum);
            // addNewBlock has already stored the number on the block, so it equals blockNumber.
            pair = new BlockNumChecksumPair(block.getBlockNumber(), strongChecksum);
        }

        return pair;
    }

    private final VersionData buildVersionData(Manifest manifest, DeltaBlockResult deltaBlockResult,
        long metadataBlockNumber, boolean refreshList) throws IOException, CryptoException
    {
        // The shared Version object is changed in place: its checksum is set before the version
        // data is created.
        Version version = this.secureFileVersion.getVersion();

        // Set checksum
        version.setSourceChecksum(deltaBlockResult.getSourceFileChecksum());

        MD5Value sourceBlocksChecksum = deltaBlockResult.getSourceBlocksChecksum();

        List<Long> blockTodoList = deltaBlockResult.getBlockNumbers();

        FileHistory fileHistory = manifest.getFileManifest()
            .getFileHistory(this.secureFileVersion.getFileId());
        // The boxed block list is converted to the long[] that newVersionData takes.
        VersionData versionData = fileHistory.newVersionData(version, this.rule.getRuleId(),
            metadataBlockNumber, sourceBlocksChecksum,
            ArrayUtils.toPrimitive((blockTodoList.toArray(new Long[0]))), refreshList);

        if (finer()) {
            log.trace(msg("** Done building version data. " + versionData));
        }

        return versionData;
    }

    /**
     * Called by the delta stream for each unmatched block. ByteBuffer.wrap shares the stream's
     * array rather than copying it, covering sourceBlock's length from offset.
     */
    @Override
    public final long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset,
        SourceBlock sourceBlock) throws IOException, CryptoException
    {
        FileTodo fileTodo = (FileTodo) context.getData();
        int length = sourceBlock.getSourceLength();
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
        return addNewBlock(fileTodo, data, sourceBlock, false);
    }

    private final long addNewBlock(FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock,
        boolean specialData) throws IOException, CryptoException
    {
        // The number is taken at once, so the block list can refer to it. The SourceBlock itself
        // reaches the manifest only in processBackupDataTask.
        long blockNumber = env.getManifest().getSourceBlockManifest().getNewBlockNum();
        sourceBlock.setBlockNumber(blockNumber);
        env.getBackupQueue().addNewBlock(this, fileTodo, data, sourceBlock, specialData);
        return blockNumber;
    }

    /**
     * Turns a queued block into backup data. It optionally compresses, then encrypts whatever data
     * currently points to, copies the bytes if neither step ran, checksums the stored bytes, saves
     * the block and sends it. The source shared memory is freed in every case.
     */
    public void processBackupDataTask(BackupDataTask backupDataTask) throws IOException,
        CryptoException, MessageException
    {
        SharedMemoryBuffer sourceSharedMem = backupDataTask.getSharedMem();
        try {
            ByteBuffer data = sourceSharedMem.getBuffer();
            SourceBlock sourceBlock = backupDataTask.getSourceBlock();
            boolean specialData = backupDataTask.isSpecialData();

            byte type = 0;
            SharedMemoryBuffer sharedMem = null;
            boolean isCompressed;

            // Compresses only when enabled and the block is special data or the rule marks the
            // content as compressible.
            if (compressionEnabled) {
                if (specialData || this.rule.isCompressed()) {
                    isCompressed = true;
                } else {
                    isCompressed = false;
                }
            } else {
                isCompressed = false;
            }

            boolean isEncrypted = this.encryptionEnabled;

            // Shared memory for the output is only allocated when compressing or encrypting,
            // or below when the data still needs to be copied.
            int headerLen = ABackupDataMessage.getMessageHeaderSize(env.getSessionCipher());

            if (isCompressed) {
                int lenToCompress = data.remaining();
                int outputLen = CompressUtility.getDeflateOutputLength(lenToCompress);
                sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

                long start = System.currentTimeMillis();
                int compressedLength = env.deflate(data, sharedMem.getBuffer());

                sharedMem.updateOriginalLimit();
                // Compressed output is kept only when it is strictly smaller. For example, 4096
                // bytes that deflate to 4100 keep the original data, and no compress flag is set.
                if (compressedLength < lenToCompress) {
                    data = sharedMem.getBuffer();
                    type = BlockType.setCompress(type);
                } else {
                    // Compression did not help; drop the compressed output
                    // and keep using the original data.
                    sharedMem = null;
                    if (log.isTraceEnabled()) {
                        log.trace(msg("Compressed length >= length to compress. "
                            + "Don't used compressed block. compressedLength=" + compressedLength
                            + ", " + sourceBlock));
                    }
                }
                ((BackupQueue.SaveControl) this.control).getCompressDuration()
                    .addTimeAndBytes(System.currentTimeMillis() - start, lenToCompress);
                // The compress time is recorded against the uncompressed length, and the control
                // is checked before encryption starts.
                control.check();
            }
            // Encrypts the compressed buffer when compression was kept, or the original data
            // otherwise. The cipher output then replaces any earlier output buffer.
            if (isEncrypted) {
                ICipherPair cipher = env.getBackupCiphers().getCipherPair(cipherCode);
                if (cipher != null) {
                    int lenToEncrypt = data.remaining();
                    int outputLen = cipher.getEncryptOutputSize(lenToEncrypt);
                    sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

                    long start = System.currentTimeMillis();
                    env.encrypt(cipher, data, sharedMem.getBuffer());
                    sharedMem.updateOriginalLimit();
                    data = sharedMem.getBuffer();
                    type = BlockType.setCipherCode(type, cipherCode);

                    ((BackupQueue.SaveControl) this.control).getEncryptDuration()
                        .addTimeAndBytes(System.currentTimeMillis() - start, lenToEncrypt);
                } else {
                    // A missing cipher for the configured code aborts the block with
                    // QueueNotRunning.
                    throw new QueueNotRunning(msg("Cipher is NULL! for cipherCode=" + cipherCode));
                }
                this.control.check();
            }

            // If data was compressed or encrypted we already copied to new memory
            if (sharedMem == null) {
                // When no transform produced output, the block is still copied so backup data
                // always lives in task shared memory, apart from the source memory freed below.
                int outputLen = data.remaining();
                sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);
                ByteBuffer output = sharedMem.getBuffer();
                output.put(data);
                ((Buffer) output).reset();
                // reset() returns the position to the buffer's mark, so the buffer from env must
                // come with a mark set.
                data = output;
            }
            // Type 0 means plain data. Otherwise it carries the compress bit and/or the cipher
            // code.
            sourceBlock.setType(type);
            // The backup checksum covers the bytes as stored, after compression and encryption,
            // not the source bytes.
            MD5Value backupChecksum = new MD5Value(MD5.generateChecksum(data));
            BackupData backupData = new SharedMemoryBackupData(sourceBlock, backupChecksum,
                sharedMem);

            // Save after it was all successful
            env.getManifest().saveSourceBlock(sourceBlock);
            // The block is saved to the manifest before being sent, and only after every transform
            // has succeeded.
            env.getBackupQueue().sendBackupData(backupDataTask.getFileTodo(),
                backupData.getBackupLength(), sourceBlock.getSourceLength(), backupData, specialData);
        } finally {
            // Alway called whether or not an exception was thrown
            sourceSharedMem.free();
        }
    }

    /**
     * The block number is not used here; only the count of reused source bytes is reported to the
     * queue.
     */
    @Override
    public final void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes)
    {
        FileTodo fileTodo = (FileTodo) context.getData();
        env.getBackupQueue().addExistingBlock(fileTodo, numSourceBytes);
    }

    private static final boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * Appends this handler's toString, so log lines identify the target, file, rule and crypto
     * settings.
     */
    private final String msg(String msg) {
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        // Lists the target id pair, file id, rule id, crypto flags, cipher code and the stopwatch.
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(this.getClass()));
        sb.append("@").append(this.hashCode()).append("[ ");

        sb.append(this.env.getBackupTarget().getIdPair());
        sb.append(": fileId=").append(this.secureFileVersion.getFileId());
        sb.append(", ruleId=").append(this.rule.getRuleId());
        sb.append(", compressionEnabled=").append(this.compressionEnabled);
        sb.append(", encryptionEnabled=").append(this.encryptionEnabled);
        sb.append(", cipherCode=").append(this.cipherCode);
        sb.append(", ").append(this.stopwatch);
        sb.append(", ").append(this.env.getBackupTarget());

        sb.append("]");
        return sb.toString();
    }

}
