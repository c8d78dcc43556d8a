package femas.deep.core.res;

import com.beijinqihuo.android.R;

/** 交易接口的提示文字 */
public final class StringRes {
  public static final int ERROR_PARAM = R.string.fm_trade_error_param;
  public static final int ERROR_NETWORK = R.string.fm_trade_error_network;
  public static final int LOGOUT_SUCCESS = R.string.fm_trade_logout_success;
  public static final int LOGOUT_FAILED = R.string.fm_trade_logout_failed;
}
