// Stand-in for the ViewPagerIndicator fork's title source (com.viewpagerindicator.TitleProvider),
// written from this app's calls: the pager adapter names each page.
package com.viewpagerindicator;

public interface TitleProvider {
    String getTitle(int position);
}
