package gr.cytaza.eazymovandroid;

public class PaymentActivity extends MyFragment {
}
