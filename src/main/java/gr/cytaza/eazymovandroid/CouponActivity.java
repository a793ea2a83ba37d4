package gr.cytaza.eazymovandroid;

public class CouponActivity extends MyFragment {
}
