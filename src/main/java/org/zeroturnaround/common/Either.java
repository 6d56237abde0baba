package org.zeroturnaround.common;

/**
 * One of two values: a left one (by convention an error) or a right one (a result).
 */
public final class Either<L, R> {

  private final L left;
  private final R right;

  private Either(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<L, R>(value, null);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<L, R>(null, value);
  }

  public boolean isLeft() {
    return left != null;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }
}
