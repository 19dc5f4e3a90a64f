/* Stand-in for the Tencent banner SDK's ad sizes, which no registry serves. */
package com.qq.e.ads;

public enum AdSize {
	BANNER
}
