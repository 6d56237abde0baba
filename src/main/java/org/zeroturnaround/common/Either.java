package org.zeroturnaround.common;

/**
 * One of two values: a left one (by convention an error) or a right one (a result); the other is
 * null.
 */
public final class Either<L, R> {

  private final L left;
  private final R right;

  public Either(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }
}
