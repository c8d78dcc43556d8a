package com.talsaza.femas.common.bean;

import java.io.Serializable;

/**
 * 交易合约
 */
public class FmTradeInstrument implements Serializable {
}
