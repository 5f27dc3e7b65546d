package com.galtatec.bridgepay.agent.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentViewModel

// PLACEHOLDER (h-outlet replaces this file)
@Composable fun DashboardScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun DepositScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun WithdrawScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun BuyFloatScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun SellFloatScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun RegisterCustomerScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun StatementScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun CommissionsScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun OperatorsScreen(vm: AgentViewModel, nav: NavController) {}
