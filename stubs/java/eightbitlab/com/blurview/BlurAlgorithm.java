/*
 * Stand-in for BlurView's BlurAlgorithm (eightbitlab.com.blurview.BlurAlgorithm): the type of a blur a BlurView is
 * set up with. The plain BlurView stand-in dims instead of blurring, so it asks nothing of the algorithm.
 * Written from this app's calls only.
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
