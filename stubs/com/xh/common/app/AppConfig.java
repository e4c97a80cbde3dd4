// Stand-in for the maker's common module app configuration (com.xh.common.app): the xhcore
// configuration with its defaults; apps override what they need.
package com.xh.common.app;

import com.xh.xhcore.common.config.BaseXHAppConfig;

public class AppConfig extends BaseXHAppConfig {
}
