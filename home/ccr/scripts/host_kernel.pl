#!/usr/bin/perl
# host_kernel.pl release: the kernel release (dynamic property OS_RELEASE).
# host_kernel.pl params: metric os_kernel_parameter, one row per kernel parameter, name|value,
# from /proc/sys/kernel (a parameter that cannot be read is left out).
use strict;
use warnings;
use POSIX ();
use CcrHost;

my @params = qw(ostype osrelease version hostname domainname pid_max threads-max ngroups_max
                msgmax msgmnb msgmni shmmax shmall shmmni sem panic core_pattern);

if (($ARGV[0] || '') eq 'release') {
    my $release = read_first('/proc/sys/kernel/osrelease');
    print defined $release ? $release : (POSIX::uname())[2], "\n";
    exit 0;
}
for my $param (@params) {
    my $value = read_first("/proc/sys/kernel/$param");
    next unless defined $value;
    $value =~ s/\s+/ /g;
    print_row($param, $value);
}
