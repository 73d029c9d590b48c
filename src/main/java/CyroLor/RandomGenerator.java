package CyroLor;

import java.security.SecureRandom;

/**
 * The source of keys and IVs.
 */
class RandomGenerator extends SecureRandom {
}
