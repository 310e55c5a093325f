package unnamed;

/**
 * Callback receiving both items of a pair whenever that pair changes.
 */
public interface OnPairChangedListener {
  void onPairChanged(PairItem first, PairItem second);
}
