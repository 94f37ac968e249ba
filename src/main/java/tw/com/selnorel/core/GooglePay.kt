package tw.com.selnorel.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GooglePay {
    /* 回傳共用參數集合 */
    private fun getBaseRequest(): JSONObject {
        // Every request starts from a fresh object with API version 2.0, so fields put into one
        // request never show up in another.
        return JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
    }

    /* 收款方式代號 */
    private fun getTokenizationSpecification(): JSONObject {
        val tokenizationSpecification = JSONObject()
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY")

        tokenizationSpecification.put(
            "parameters",
            JSONObject()
                .put("gateway", "newebpay")
                .put("gatewayMerchantId", "<GATEWAY_MERCHANT_ID>")
        )
        return tokenizationSpecification
    }

    /* allowedCardNetworks, allowedCardAuthMethods 和 allowedCardNetworks 中的項目的首選排序
    告訴 Google Pay 優先選哪一種
    pan 信用卡號 3DS信用卡完成線上安全交易*/
    private fun getAllowedCardNetworks(): JSONArray {
        // Google Pay offers only these three card networks.
        return JSONArray()
            .put("JCB")
            .put("MASTERCARD")
            .put("VISA")
    }

    /* 限制允許的卡身份驗證方法 */
    private fun getAllowedCardAuthMethods(): JSONArray {
        return JSONArray()
            .put("PAN_ONLY") //僅傳回使用者付款卡上儲存的卡號 (PAN)，PAN_ONLY 設定要求您自行處理驗證。
            .put("CRYPTOGRAM_3DS") //密碼編譯的 3-D Secure(3DS) 結果並傳回對應的付款資料。
    }

    /* 設定卡片最近兩項參數，allowedCardAuthMethods為允許是否必須通過3ds驗證 */
    private fun getBaseCardPaymentMethod(): JSONObject {
        // This card method has no tokenizationSpecification, so isReadyToPayRequest can use it as
        // is.
        val cardPaymentMethod = JSONObject()
        cardPaymentMethod.put("type", "CARD") // 卡片方式代碼
        cardPaymentMethod.put(
            "parameters",
            JSONObject().put(
                "allowedAuthMethods",
                getAllowedCardAuthMethods()
            ).put("allowedCardNetworks", getAllowedCardNetworks())
        )
        return cardPaymentMethod
    }

    private fun getCardPaymentMethod(): JSONObject {
        val cardPaymentMethod = getBaseCardPaymentMethod()
        // This adds the gateway tokenization to a new copy from getBaseCardPaymentMethod, so only
        // paymentDataRequest carries it.
        cardPaymentMethod.put("tokenizationSpecification", getTokenizationSpecification())
        return cardPaymentMethod
    }

    /* 交易資訊：消費者的交易資訊 */
    @Throws(JSONException::class)
    private fun transactionInfo(price: Int): JSONObject {
        val transactionInfo = JSONObject()
        // An Int price gives a whole-number string with no decimals, e.g. 150 becomes "150".
        transactionInfo.put("totalPrice", price.toString()) //「總交易金額」為「必要」屬性。價格必須是反映最終總金額的字串。
        transactionInfo.put("totalPriceStatus", "FINAL") //無法再變更相對於其他次要價格的價格。
        transactionInfo.put("currencyCode", "TWD") //ISO 4217 表示商務交易所支付的貨幣
        return transactionInfo
    }

    // 商家資訊
    @Throws(JSONException::class)
    private fun merchantInfo(productName: String): JSONObject {
        return JSONObject()
            .put("merchantId", "<GOOGLE_PAY_MERCHANT_ID>")
            .put("merchantName", productName) // 商品名稱
    }

    // 判斷 Google Pay 是否可用
    fun isReadyToPayRequest(): JSONObject? {
        // Returns null on JSONException, so callers must handle a missing request.
        return try {
            getBaseRequest().put(
                "allowedPaymentMethods",
                JSONArray().put(getBaseCardPaymentMethod())
            )
        } catch (e: JSONException) {
            null
        }
    }

    // 建立開啟 Google Pay 付款所需的請求
    fun paymentDataRequest(productName: String, price: Int): JSONObject? {
        return try {
            getBaseRequest().apply {

                // CARD 是支付方式。商店在 allowPaymentMethods 物件中支援。
                // 包含 tokenizationSpecification 物件
                put(
                    "allowedPaymentMethods",
                    JSONArray().put(getCardPaymentMethod())
                )

                // TransactionInfo 物件會包含使用者於購買時所提供的交易資訊
                put("transactionInfo", transactionInfo(price))

                put("merchantInfo", merchantInfo(productName))

                /* Omitting 'shippingAddressRequired' and 'shippingAddressParameters' from
             * the 'paymentDataRequest' object will indicate that your app can't process
             * transactions that require a shipping address and the user will not see
             * shipping address selector. */
            }
        } catch (e: JSONException) {
            null
        }
    }
}
