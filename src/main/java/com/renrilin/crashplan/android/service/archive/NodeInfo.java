package com.renrilin.crashplan.android.service.archive;

import com.renrilin.io.path.FileId;

/**
 * Immutable snapshot of what is known about a node's children. Only the combinations accepted by
 * Builder.validArguments can exist.
 */
public class NodeInfo {
  public final boolean hasInitializedChildren;
  /**
   * Boxed so that unset is null. It is null whenever hasInitializedChildren is false.
   */
  public final Integer childNodeCount;
  public final FileId firstChildFileId;
  public final Boolean firstChildIsDirectory;

  private NodeInfo(Builder builder) {
    this.hasInitializedChildren = builder.hasInitializedChildren;
    this.childNodeCount = builder.childNodeCount;
    this.firstChildFileId = builder.firstChildFileId;
    this.firstChildIsDirectory = builder.firstChildIsDirectory;
  }

  @Override
  public String toString() {
    return "NodeInfo [childNodeCount=" + childNodeCount + ", firstChildFileId=" + firstChildFileId + ", firstChildIsDirectory="
        + firstChildIsDirectory + ", hasInitializedChildren=" + hasInitializedChildren + "]";
  }

  public static class Builder {
    private Boolean hasInitializedChildren = null;
    private Integer childNodeCount = null;
    private FileId firstChildFileId = null;
    private Boolean firstChildIsDirectory = null;

    public Builder() {
      // no-op
    }

    public Builder hasInitializedChildren(boolean val) {
      hasInitializedChildren = val;
      return this;
    }

    public Builder childNodeCount(Integer val) {
      childNodeCount = val;
      return this;
    }

    public Builder firstChildFileId(FileId val) {
      firstChildFileId = val;
      return this;
    }

    public Builder firstChildIsDirectory(Boolean val) {
      firstChildIsDirectory = val;
      return this;
    }

    /**
     * Throws IllegalStateException, with no message, for any other combination. The valid ones
     * are: uninitialized with everything else unset; initialized with count 0 and no first child;
     * initialized with count above 0, first child id and directory flag all set.
     */
    public NodeInfo build() {
      if (!validArguments()) {
        throw new IllegalStateException();
      }
      return new NodeInfo(this);
    }

    /**
     * Performs very basic sanity checks on the builder parameters.
     *
     * @return true if valid.
     */
    private boolean validArguments() {
      boolean valid = true;

      if (hasInitializedChildren == null) {
        // hasInitializedChildren MUST be set
        valid = false;
      } else if (childNodeCount != null && childNodeCount < 0) {
        // childCount if set must be a non-negative number
        valid = false;
      } else if (hasInitializedChildren) {
        if (childNodeCount == null) {
          // hasInitializedChildren true, childNodeCount must be set
          valid = false;
        } else if (childNodeCount == 0 && (firstChildFileId != null || firstChildIsDirectory != null)) {
          // if initialized and no children, first child attributes must be empty
          valid = false;
        } else if (childNodeCount > 0 && firstChildFileId == null) {
          // if initialized and children exist, firstChildFileId must be filled
          valid = false;
        } else if (childNodeCount > 0 && firstChildIsDirectory == null) {
          // if initialized and children exist, firstChildIsDirectory must be filled
          valid = false;
        }
      } else {
        if (childNodeCount != null) {
          // childNodeCount not initialized if not initialized children
          valid = false;
        } else if (firstChildFileId != null) {
          // firstChildFileId not allowed if not initialized children
          valid = false;
        } else if (firstChildIsDirectory != null) {
          // firstChildIsDirectory not allowed if not initialized children
          valid = false;
        }
      }

      return valid;
    }
  }

}
