// Stand-in for the ConvenientBanner library's holder factory (not served by Maven Central).
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<Holder> {
	Holder createHolder();
}
